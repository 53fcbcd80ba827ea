/*
 * Holds the outcome of one latency measurement: the target server, mean round-trip time, loss,
 * jitter, variance, the per-ping samples and duplicate replies, and an error kind with its
 * message. Fields are package-private so code in this package fills them directly, while public
 * getters only read them; -1 marks a numeric value not yet set. toJSONObject nests each sample
 * through LatencySample.toJSONObject.
 */
package com.pelnevel.appanalyzer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LatencyResult {

    public enum Error {
        NETWORK, // network error
        NOT_FOUND, // site not found (host address not found)
        NOT_RESPONDING, // site is down
        OTHER // some other error
    }

    /**
     * One ping reply, stored as an int sequence number and an int round-trip time.
     */
    public static class LatencySample {
        /**
         * Sequence number
         */
        private int seq;

        /**
         * Round-trip time.
         */
        private int rtt;

        public LatencySample(int seq, int rtt) {
            this.seq = seq;
            this.rtt = rtt;
        }

        public int getSeq() {
            return seq;
        }

        public int getRTT() {
            return rtt;
        }

        @Override
        public String toString() {
            return "LatencySample{" +
                    "seq=" + seq +
                    ", rtt=" + rtt +
                    '}';
        }

        public String toJSON() {
            JSONObject sampleJSON = toJSONObject();
            return sampleJSON.toString();
        }

        /**
         * For seq 3 and rtt 25 this yields {"seq":3,"rtt":25}.
         */
        JSONObject toJSONObject() {
            JSONObject sampleJSON = new JSONObject();
            try {
                sampleJSON.put("seq", seq);
                sampleJSON.put("rtt", rtt);
            } catch (Exception e) {
            }
            return sampleJSON;
        }
    }

    /**
     * Timestamp
     */
    String timestamp;
    String serverName;
    String serverIPv4;
    String serverIPv6;
    /**
     * Mean Round Trip Time
     */
    int latencyRT = -1;

    /**
     * Loss
     */
    double loss = -1.0;

    /**
     * Jitter - variation between samples
     */
    double jitter = -1.0;

    /**
     * Variance
     */
    double variance;

    /**
     * List of all latency values
     */
    List<LatencySample> latencies;

    /**
     * List of all duplicate latency values
     */
    List<LatencySample> duplicateLatencies;

    Error error;
    String errorMessage;

    public String getTimestamp() {
        return timestamp;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerIPv4() {
        return serverIPv4;
    }

    public String getServerIPv6() {
        return serverIPv6;
    }

    public int getLatencyRT() {
        return latencyRT;
    }

    public double getLoss() {
        return loss;
    }

    /**
     * Returns the variance field, which stays -1.0 until a measurement sets it.
     */
    public double getMeanAverageDeviation() {
        return variance;
    }

    public double getJitter() {
        return jitter;
    }

    public List<LatencySample> getLatencies() {
        return latencies;
    }

    public List<LatencySample> getDuplicates() {
        return duplicateLatencies;
    }

    public Error getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Omits duplicateLatencies, which only toJSONObject includes.
        return "LatencyResult{" +
                "timestamp='" + timestamp + '\'' +
                ", serverName='" + serverName + '\'' +
                ", serverIPv4='" + serverIPv4 + '\'' +
                ", serverIPv6='" + serverIPv6 + '\'' +
                ", latencyRT=" + latencyRT +
                ", loss=" + loss +
                ", jitter=" + jitter +
                ", variance=" + variance +
                ", latencies=" + latencies +
                ", error=" + error +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

    public String toJSON() {
        JSONObject resultJSON = toJSONObject();
        return resultJSON.toString();
    }

    /**
     * org.json drops a key whose value is null, so unset strings and a null error leave their keys
     * out instead of writing null.
     */
    public JSONObject toJSONObject() {
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("timestamp", timestamp);
            resultJSON.put("serverName", serverName);
            resultJSON.put("serverIPv4", serverIPv4);
            resultJSON.put("serverIPv6", serverIPv6);
            resultJSON.put("latencyRT", latencyRT);
            resultJSON.put("loss", loss);
            resultJSON.put("jitter", jitter);
            resultJSON.put("variance", variance);
            resultJSON.put("error", error);
            resultJSON.put("errorMessage", errorMessage);
            // Each list is added only when it is non-empty, so an empty list produces no key; a
            // null list makes size throw, and the empty catch then returns the object with only
            // the keys put before it.
            if (latencies.size() > 0) {
                JSONArray latenciesJSONArray = new JSONArray();
                for (LatencySample latencySample : latencies) {
                    latenciesJSONArray.put(latencySample.toJSONObject());
                }
                resultJSON.put("latencies", latenciesJSONArray);
            }
            if (duplicateLatencies.size() > 0) {
                JSONArray latenciesJSONArray = new JSONArray();
                for (LatencySample latencySample : duplicateLatencies) {
                    latenciesJSONArray.put(latencySample.toJSONObject());
                }
                resultJSON.put("duplicateLatencies", latenciesJSONArray);
            }
        } catch (Exception e) {
        }
        return resultJSON;
    }

    /**
     * Gives variance the same -1.0 unset marker that the other numeric fields get from their
     * initializers.
     */
    public LatencyResult() {
        this.variance = -1.0;
    }
}
