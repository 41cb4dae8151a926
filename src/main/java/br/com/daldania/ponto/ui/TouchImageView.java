package br.com.daldania.ponto.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that can be panned with one finger and pinch-zoomed between 1x and 5x through a
 * single Matrix. fitImageToView scales the drawable to cover the view and centres it, recording
 * that fitted size; zoom multiplies it. After every drag, scale or resize, fixTranslation clamps
 * the translation so the image cannot be dragged past its edges. A tap that moves less than 3
 * pixels on both axes still counts as a click.
 */
public class TouchImageView extends AppCompatImageView implements View.OnTouchListener {
    private final PointF lastPoint = new PointF();
    private final PointF downPoint = new PointF();
    /**
     * Size of the drawable after the fit at zoom 1; with currentZoom this gives the displayed
     * image size.
     */
    private float fitWidth;
    private float fitHeight;
    private float currentZoom = 1f;
    private Matrix imageMatrix;
    private ScaleGestureDetector scaleDetector;
    /**
     * 0 means idle, 1 dragging and 2 scaling; moves only pan in mode 1.
     */
    private int touchMode = 0;
    private float[] matrixValues;
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;
    private int viewWidth;
    private int viewHeight;

    public TouchImageView(Context context) {
        super(context);
        initView(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Returns the shift that brings tx back into range, or 0. With a 1000-wide view and a
     * 1500-wide image the range is -500 to 0, so tx 100 returns -100 and tx -600 returns 100.
     */
    private float computeFixTrans(float tx, float dimensionInView, float dimensionInImage) {
        float minTransformation, maxTransformation;

        if (dimensionInImage <= dimensionInView) {
            minTransformation = 0;
            maxTransformation = dimensionInView - dimensionInImage;
        } else {
            minTransformation = dimensionInView - dimensionInImage;
            maxTransformation = 0;
        }

        if (tx < minTransformation) return -tx + minTransformation;
        if (tx > maxTransformation) return -tx + maxTransformation;
        return 0;
    }

    /**
     * Drops movement along an axis where the image fits inside the view.
     */
    private float computeFixDragTrans(float trans, float originalDimension, float dimensionInImage) {
        return dimensionInImage <= originalDimension ? 0 : trans;
    }

    private void fixTranslation() {
        imageMatrix.getValues(matrixValues);
        float tx = matrixValues[Matrix.MTRANS_X];
        float ty = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = computeFixTrans(tx, viewWidth, fitWidth * currentZoom);
        float fixTransY = computeFixTrans(ty, viewHeight, fitHeight * currentZoom);

        if (fixTransX != 0 || fixTransY != 0) {
            imageMatrix.postTranslate(fixTransX, fixTransY);
        }
    }

    private void fitImageToView() {
        Drawable drawable = getDrawable();

        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }

        int bmWidth = drawable.getIntrinsicWidth();
        int bmHeight = drawable.getIntrinsicHeight();

        float scaleX = (float) viewWidth / (float) bmWidth;
        float scaleY = (float) viewHeight / (float) bmHeight;
        // The larger ratio makes the image cover the view. A 200x200 drawable in a 1000x500 view
        // takes scale 5, becomes 1000x1000 and is shifted up by 250 to centre it.
        float scale = Math.max(scaleX, scaleY);

        imageMatrix.setScale(scale, scale);

        float translationY = (viewHeight - (bmHeight * scale)) / 2f;
        float translationX = (viewWidth - (bmWidth * scale)) / 2f;
        imageMatrix.postTranslate(translationX, translationY);

        // Subtracting the two negative margins gives the scaled size, 1000 by 1000 in that
        // example.
        fitWidth = viewWidth - (translationX * 2f);
        fitHeight = viewHeight - (translationY * 2f);

        setImageMatrix(imageMatrix);
    }

    private void initView(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Refits only when the size really changes and is not zero; a zoomed image keeps its zoom
        // and only has its translation clamped again.
        if ((lastMeasuredWidth != viewWidth || lastMeasuredHeight != viewHeight) && viewWidth != 0 && viewHeight != 0) {
            lastMeasuredWidth = viewWidth;
            lastMeasuredHeight = viewHeight;
            if (currentZoom == 1) {
                fitImageToView();
            }
            fixTranslation();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        PointF currentPoint;

        // The scale detector sees every event first so a pinch can move to mode 2 before the move
        // is handled.
        scaleDetector.onTouchEvent(motionEvent);
        currentPoint = new PointF(motionEvent.getX(), motionEvent.getY());

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(currentPoint);
                downPoint.set(lastPoint);
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    float xDiff = currentPoint.x - lastPoint.x;
                    float yDiff = currentPoint.y - lastPoint.y;
                    xDiff = computeFixDragTrans(xDiff, viewWidth, fitWidth * currentZoom);
                    yDiff = computeFixDragTrans(yDiff, viewHeight, fitHeight * currentZoom);
                    imageMatrix.postTranslate(xDiff, yDiff);
                    fixTranslation();
                    lastPoint.set(currentPoint.x, currentPoint.y);
                }
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                int xDiff = (int) Math.abs(currentPoint.x - downPoint.x);
                int yDiff = (int) Math.abs(currentPoint.y - downPoint.y);

                // A tap moving under 3 pixels on both axes is passed on as a click, since this
                // listener consumes every event.
                if (xDiff < 3 && yDiff < 3) {
                    performClick();
                }
                break;
        }
        setImageMatrix(imageMatrix);
        invalidate();
        return true;
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);

        // A new image always starts unzoomed and fitted.
        currentZoom = 1;
        fitImageToView();
        fixTranslation();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float prevZoom = currentZoom;

            // Zoom is clamped to 1 to 5 and the factor recomputed so the matrix lands exactly on
            // the bound; a zoom of 4 scaled by 1.5 becomes 5 with factor 1.25.
            currentZoom *= scaleFactor;
            if (currentZoom > 5f) {
                currentZoom = 5f;
                scaleFactor = 5f / prevZoom;
            } else if (currentZoom < 1f) {
                currentZoom = 1f;
                scaleFactor = 1f / prevZoom;
            }
            // While the scaled image does not exceed the view on some axis, it scales about the
            // view centre, otherwise about the fingers.
            if (fitWidth * currentZoom <= viewWidth || fitHeight * currentZoom <= viewHeight) {
                imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            } else {
                imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            }
            fixTranslation();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }
    }

}
