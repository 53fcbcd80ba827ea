/*
 * Callback receiving a single result value, with one overload for each value type.
 */
package com.pelnevel.appanalyzer;

interface ResultListenerInterface {
    void onResult(boolean s);
    void onResult(int s);
    void onResult(long s);
    void onResult(double s);
    void onResult(String s);
    void onResult(Object s);
}
