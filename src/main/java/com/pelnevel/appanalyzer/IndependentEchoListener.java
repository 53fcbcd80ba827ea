package com.pelnevel.appanalyzer;

/**
 * Callbacks of IndependentEchoLogic. Both run on the echo logic's own threads.
 */
interface IndependentEchoListener {
    void onEchoReceived(Echo e);

    void onEchoSent(Echo e);
}
