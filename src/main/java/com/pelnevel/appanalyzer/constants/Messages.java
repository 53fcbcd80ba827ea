package com.pelnevel.appanalyzer.constants;

/**
 * Bundle keys of the messages sent to bound clients, one per message type.
 */
public class Messages {

    /**
     * Known types get a name; any other type gets "message" followed by its number, so every type
     * has its own key.
     */
    public static String getKey(int messageType) {
        switch (messageType) {
            case 100:
                return "networkStatus";
            case 101:
                return "capacityDown";
            case 102:
                return "capacityUp";
            case 105:
                return "monitorStatus";
            case 106:
                return "wifiHistory";
            case 107:
                return "cellHistory";
            case 108:
                return "signalStrengthHistory";
            default:
                return "message" + messageType;
        }
    }
}
