// Stand-in for MaterialShowcaseView: one step, a dimmed overlay over the activity with a title,
// a text and a ring around the target view; a touch dismisses it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends LinearLayout {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;

    MaterialShowcaseView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xCC000000);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(24 * density);
        setPadding(padding, padding, padding, padding);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(Color.WHITE);
    }

    private TextView addText(float size) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(size);
        addView(text);
        return text;
    }

    void show(Activity activity, long delay, Runnable onDismissed) {
        // Any touch on the overlay dismisses it here, while the library dismisses on touch only
        // when asked and otherwise through its dismiss button.
        setOnClickListener(v -> {
            ((ViewGroup) getParent()).removeView(this);
            onDismissed.run();
        });
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(() -> decor.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), delay);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target != null && target.getWidth() > 0) {
            int[] targetAt = new int[2];
            int[] overlayAt = new int[2];
            target.getLocationInWindow(targetAt);
            getLocationInWindow(overlayAt);
            // The library cuts a clear hole in the mask over the target, but this stub only draws
            // a ring around it.
            float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + ringPaint.getStrokeWidth() * 2;
            canvas.drawCircle(targetAt[0] - overlayAt[0] + target.getWidth() / 2f,
                    targetAt[1] - overlayAt[1] + target.getHeight() / 2f, radius, ringPaint);
        }
    }

    public static class Builder {
        private final MaterialShowcaseView view;
        private final TextView title;
        private final TextView content;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
            title = view.addText(20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            content = view.addText(16);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setTitleText(String text) {
            title.setText(text);
            return this;
        }

        public Builder setContentText(String text) {
            content.setText(text);
            return this;
        }

        /** Every step here is dismissed by a touch, as the app asks. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            return this;
        }

        /** Steps are always shown through their sequence here. */
        public Builder setSequence(boolean isSequence) {
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
