// Stand-in for Amazon APS's AdMob adapter class (not rebuilt): only named in an ad request.
package com.amazon.admob_adapter;

public class APSAdMobCustomInterstitialEvent {
}
