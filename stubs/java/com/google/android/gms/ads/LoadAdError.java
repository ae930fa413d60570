/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad network, so every load reports loaded. */
package com.google.android.gms.ads;

public class LoadAdError {
}
