// Stand-in for Google Mobile Ads: an error from loading an ad (the stand-in always fills).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, AdError cause) {
        super(code, message, cause);
    }
}
