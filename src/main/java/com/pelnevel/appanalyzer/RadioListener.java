/*
 * Callback contract through which an implementer receives LTE and NR radio rows, one method per
 * row type.
 */
package com.pelnevel.appanalyzer;

public interface RadioListener {
    void onRadioLteRow(RTRadioLte row);
    void onRadioNrRow(RTRadioNr row);
}
