// Stand-in for Google Mobile Ads: the status handed over when the ads start.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
