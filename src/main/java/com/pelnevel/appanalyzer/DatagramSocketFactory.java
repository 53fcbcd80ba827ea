/*
 * Declares one method that builds a DatagramSocket, possibly throwing SocketException.
 */
package com.pelnevel.appanalyzer;

import java.net.DatagramSocket;
import java.net.SocketException;

public interface DatagramSocketFactory {
    DatagramSocket createSocket() throws SocketException;
}
