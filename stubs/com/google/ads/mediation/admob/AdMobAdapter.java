/*
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter: only its class serves, as the key of the
 * network extras and as the adapter name of a filled ad.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
