/*
 * Sets drawable resources on text views, image views and remote views. From Lollipop on, the
 * framework resource calls are used directly. On older platforms each drawable is loaded through
 * AppCompatDrawableManager and given bounds or drawn into a bitmap first. Any exception in that
 * path falls back to the framework call with the same resource id.
 */
package br.com.daldania.ponto.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatDrawableManager;

public class ImageViewUtil {
    @SuppressLint("RestrictedApi")
    private static Bitmap createBitmapFromResource(Context context, int drawableId) {
        AppCompatDrawableManager drawableManager = AppCompatDrawableManager.get();
        Drawable drawable = drawableManager.getDrawable(context, drawableId);
        // The bitmap takes the drawable's intrinsic size; a drawable without one reports -1,
        // createBitmap then throws, and callers fall back to the plain resource call.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @SuppressLint("RestrictedApi")
    @Nullable
    private static Drawable getDrawableWithBounds(Context context, int drawableId) {
        // Id 0 means no drawable for that side, and the returned null leaves that side empty.
        if(drawableId == 0) return null;
        AppCompatDrawableManager drawableManager = AppCompatDrawableManager.get();
        Drawable drawable = drawableManager.getDrawable(context, drawableId);
        // setCompoundDrawables draws with each drawable's existing bounds, so they are set to the
        // intrinsic size here, as the WithIntrinsicBounds call does itself.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    public static void setCompoundDrawables(Context context, TextView textView, int startDrawable, int topDrawable, int endDrawable, int bottomDrawable) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setCompoundDrawablesWithIntrinsicBounds(startDrawable, topDrawable, endDrawable, bottomDrawable);
        } else{
            try {
                textView.setCompoundDrawables(getDrawableWithBounds(context, startDrawable),
                        getDrawableWithBounds(context, topDrawable),
                        getDrawableWithBounds(context, endDrawable),
                        getDrawableWithBounds(context, bottomDrawable));
            } catch(Exception e) {
                textView.setCompoundDrawablesWithIntrinsicBounds(startDrawable, topDrawable, endDrawable, bottomDrawable);
            }
        }
    }

    public static void setImageResource(Context context, ImageView imageView, int drawableId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setImageResource(drawableId);
        } else {
            try {
                imageView.setImageBitmap(createBitmapFromResource(context, drawableId));
            } catch(Exception e) {
                imageView.setImageResource(drawableId);
            }
        }
    }

    public static void setImageViewResource(Context context, RemoteViews remoteViews, int viewId, int drawableId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            remoteViews.setImageViewResource(viewId, drawableId);
        } else {
            try {
                // The rendered bitmap is sent to RemoteViews in place of the resource id, so the
                // host displaying the view receives the pixels directly.
                remoteViews.setImageViewBitmap(viewId, createBitmapFromResource(context, drawableId));
            } catch(Exception e) {
                remoteViews.setImageViewResource(viewId, drawableId);
            }
        }
    }
}
