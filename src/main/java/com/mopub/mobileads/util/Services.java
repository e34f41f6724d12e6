/*
 * Wraps the platform's ConsumerIrManager behind IServices. start() looks the manager up and stop()
 * drops it. transmit() checks that a manager is held and that the phone has an emitter, then
 * passes the frequency and pattern straight on.
 */
package com.mopub.mobileads.util;

import android.content.Context;
import android.hardware.ConsumerIrManager;

/**
 * IServices through the platform's ConsumerIrManager. A new Services is started.
 */
public class Services implements IServices {

    private final Context context;
    private ConsumerIrManager irManager;

    public Services(Context context) {
        this.context = context;
        // Called here so that transmit can work without a separate start() call.
        start();
    }

    /**
     * @throws UnsupportedOperationException where the phone has no IR emitter
     */
    @Override
    public void transmit(int frequency, int[] pattern) {
        // After stop(), or where the platform returns no manager, this throws instead of
        // dereferencing null.
        if (irManager == null || !irManager.hasIrEmitter()) {
            throw new UnsupportedOperationException("IR emitter not available");
        }
        irManager.transmit(frequency, pattern);
    }

    @Override
    public void start() {
        irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
    }

    @Override
    public void stop() {
        irManager = null;
    }

    @Override
    public boolean isStarted() {
        return irManager != null;
    }
}
