// Stand-in for the Amazon APS SDK's ad sizes (not rebuilt).
package com.amazon.device.ads;

public class DTBAdSize {

    private final String slotUuid;

    DTBAdSize(String slotUuid) {
        this.slotUuid = slotUuid;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {

        public DTBInterstitialAdSize(String slotUuid) {
            super(slotUuid);
        }
    }
}
