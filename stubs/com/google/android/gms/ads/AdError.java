// Stand-in for the Google Mobile Ads SDK's error (not rebuilt).
package com.google.android.gms.ads;

public class AdError {
}
