// Stand-in for the Amazon APS SDK's MRAID policy (not rebuilt).
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
