package com.pelnevel.appanalyzer;

/**
 * Lock which allows only one writer at a time
 */
class WriteLock {

    private int writers = 0;

    public synchronized void lockWrite() throws InterruptedException {
        // Loop, since wait() can return while another writer still holds.
        while (writers > 0) {
            wait();
        }
        writers++;
    }

    public synchronized void unlockWrite() {
        writers--;
        notifyAll();
    }

}
