// Stand-in for the Amazon APS SDK's ad network names (not rebuilt).
package com.amazon.device.ads;

public enum DTBAdNetwork {
    ADMOB, IRON_SOURCE
}
