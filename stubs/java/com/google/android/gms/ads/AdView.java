// Stand-in for Google Mobile Ads: a banner view inflated from the layout. Each request is filled,
// asynchronously on the main looper, with a plain box showing the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        destroyed = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (getChildCount() == 0) {
                TextView box = new TextView(getContext());
                box.setText("Ad");
                box.setGravity(Gravity.CENTER);
                box.setTextColor(Color.DKGRAY);
                box.setBackgroundColor(Color.LTGRAY);
                addView(box, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            if (adListener != null) {
                adListener.onAdLoaded();
                adListener.onAdImpression();
            }
        });
    }

    /** The placeholder never refreshes, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
