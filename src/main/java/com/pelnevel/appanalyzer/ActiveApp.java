/*
 * Accumulates one app's transmit and receive queue readings for a session and turns them into its
 * rounded percentage share of totals the caller supplies. Callers feed samples through addValues
 * and only afterwards call setTxAndRxPercents, because the percents are computed once from the
 * sums at that moment and later samples do not update them.
 */
package com.pelnevel.appanalyzer;

public class ActiveApp implements Report {

    private static String TAG = "ActiveApp";

    int installationNumber;
    int sessionNumber;
    int uid;
    String name;
    String packageName;
    long startedWallclock;
    boolean rxMax;
    boolean txMax;
    int rxPercent;
    int txPercent;
    int txQueueSum;
    int rxQueueSum;
    int sampleCount;

    ActiveApp(int installationNumber, int sessionNumber, long startedWallclock, int uid, String packageName) {
        this.startedWallclock = startedWallclock;
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.uid = uid;
        this.packageName = packageName;
    }

    void setName(String name) {
        this.name = name;
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Adds each reading to the running sums and leaves sampleCount untouched.
     */
    void addValues(int txQueue, int rxQueue) {
        txQueueSum += txQueue;
        rxQueueSum += rxQueue;
    }

    /**
     * Multiplying by 1.0 forces floating-point division: with txQueueSum 30 and txSum 120, 30 /
     * 120.0 * 100 = 25.0, which rounds to 25, where integer division would give 0.
     */
    void setTxAndRxPercents(int txSum, int rxSum) {
        this.txPercent = (int)Math.round(this.txQueueSum / (txSum * 1.0) * 100);
        this.rxPercent = (int)Math.round(this.rxQueueSum / (rxSum * 1.0) * 100);
    }

    @Override
    public String toString() {
        return "ActiveApp{" +
                "name='" + name + '\'' +
                ", packageName='" + packageName + '\'' +
                ", installationNumber=" + installationNumber +
                ", sessionNumber=" + sessionNumber +
                ", startedWallclock=" + startedWallclock +
                ", uid=" + uid +
                ", txQueueSum=" + txQueueSum +
                ", rxQueueSum=" + rxQueueSum +
                ", txMax=" + txMax +
                ", rxMax=" + rxMax +
                ", txPercent= " + txPercent +
                ", rxPercent= " + rxPercent +
                ", sampleCount=" + sampleCount +
                '}';
    }

    @Override
    public String getType() {
        return "active_app";
    }
}
