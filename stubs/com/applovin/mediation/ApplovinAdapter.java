// Stand-in for AppLovin's AdMob mediation adapter (not rebuilt): only named in an ad request.
package com.applovin.mediation;

public class ApplovinAdapter {
}
