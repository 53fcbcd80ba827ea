/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelnevel.appanalyzer;

public class NetInfoOld {
}
