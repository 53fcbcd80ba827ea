package com.pelnevel.appanalyzer;

/**
 * Runnable that tries to start the service if monitoring is enabled.
 */
class ServiceRunnable implements Runnable {

    private final PelnevelServiceHelper pelnevelServiceHelper;

    ServiceRunnable(PelnevelServiceHelper pelnevelServiceHelper) {
        this.pelnevelServiceHelper = pelnevelServiceHelper;
    }

    @Override
    public void run() {
        // Checked on every run, not at construction, so a monitoring setting changed after
        // scheduling still decides whether the service starts.
        if (InternalSettings.isMonitoringEnabled()) {
            // if should be running, try to start
            pelnevelServiceHelper.tryToStartService();
        }
    }
}
