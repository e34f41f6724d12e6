package com.mopub.mobileads.util;

/**
 * The phone's IR emitter.
 */
public interface IServices {

    /** Transmits the pattern (microseconds) at the carrier frequency in Hz. */
    void transmit(int frequency, int[] pattern);

    void start();

    void stop();

    boolean isStarted();
}
