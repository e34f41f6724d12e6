// Stand-in for the Amazon APS SDK's bid response (not rebuilt); the stand-in never bids.
package com.amazon.device.ads;

public class DTBAdResponse {
}
