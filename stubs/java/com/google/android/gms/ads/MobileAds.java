// Stand-in for Google Mobile Ads, which no registry here serves: starts at once and logs its
// settings. The other classes of this package fill every request with a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static final String TAG = "MobileAds";

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i(TAG, "initialize (stand-in: placeholder ads)");
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.i(TAG, "test devices " + configuration.getTestDeviceIds());
    }
}
