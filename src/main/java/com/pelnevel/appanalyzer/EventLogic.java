/*
 * Declares EventLogic as an empty package-private class with no members.
 */
package com.pelnevel.appanalyzer;

class EventLogic {}
