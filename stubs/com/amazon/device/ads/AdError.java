// Stand-in for the Amazon APS SDK's error (not rebuilt).
package com.amazon.device.ads;

public class AdError {
}
