/*
 * Shows a custom toast built from the toast layout, with an icon and a message. The last toast is
 * kept in a static field, so each new one cancels the previous one instead of queuing behind it.
 */
package br.com.daldania.ponto.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import br.com.daldania.ponto.R;

public class ToastUtil {

    private static Toast toast;

    public static void hide() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Uses the launcher icon with no tint.
     */
    public static void show(Context context, CharSequence message, int duration) {
        show(context, message, R.drawable.ic_launcher, duration);
    }

    @SuppressLint("InflateParams")
    public static void show(Context context, CharSequence message, int icon, int duration) {
        show(context, message, icon, 0, duration);
    }

    @SuppressLint("InflateParams")
    public static void show(Context context, CharSequence message, int icon, int tintColor, int duration) {
        hide();
        View toastView = LayoutInflater.from(context).inflate(R.layout.toast, null);
        ImageView imageView = toastView.findViewById(R.id.image);
        try {
            // Tries the resource as a vector drawable and falls back to a regular drawable if that
            // throws.
            imageView.setImageDrawable(VectorDrawableCompat.create(context.getResources(), icon, null));
        } catch (Exception e) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, icon));
        }
        // tintColor is a color resource id, and 0 leaves the icon untinted.
        if (tintColor != 0) ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(context, tintColor)));
        TextView text = toastView.findViewById(R.id.text);
        text.setText(message);

        toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(toastView);
        toast.show();
    }
}
