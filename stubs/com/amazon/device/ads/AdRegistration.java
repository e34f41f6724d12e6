// Stand-in for the Amazon APS SDK's registration (not rebuilt): with no bids to make, the settings
// it is given change nothing.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {

    private static final AdRegistration instance = new AdRegistration();

    public static AdRegistration getInstance(String appKey, Context context) {
        return instance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }
}
