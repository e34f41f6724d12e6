package com.google.ads.util;

import android.content.Context;
import android.os.Build;

public class Devices {

    /**
     * Android 4.4 before 4.4.3 takes a ConsumerIrManager pattern as carrier-cycle counts; later
     * versions take microseconds.
     */
    public static boolean isPDevice(Context context) {
        return Build.VERSION.SDK_INT == 19 && Build.VERSION.RELEASE.matches("4\\.4(\\.[0-2])?");
    }
}
