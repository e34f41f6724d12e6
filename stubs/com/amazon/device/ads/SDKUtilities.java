// Stand-in for the Amazon APS SDK's bid helpers (not rebuilt): a response carries no bid.
package com.amazon.device.ads;

public class SDKUtilities {

    public static String getBidInfo(DTBAdResponse response) {
        return "";
    }

    public static String getPricePoint(DTBAdResponse response) {
        return "";
    }
}
