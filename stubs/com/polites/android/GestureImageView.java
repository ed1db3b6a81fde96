// Stand-in for the gesture image view library: an ImageView with tap and double-tap zoom.
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    public interface OnTapListener {
        void onSingleTapListener();
    }

    /** Hears true at normal scale, false while zoomed. */
    public interface onViewState {
        void onViewStateChanged(boolean isZoomState);
    }

    private final Matrix matrix = new Matrix();
    private final GestureDetector detector;
    private OnTapListener tapListener;
    private onViewState stateListener;
    private ScaleType fitType;
    private boolean zoomed;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only single tap, double-tap zoom and dragging while zoomed are handled, unlike the real
        // view, which also zooms by pinching.
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) tapListener.onSingleTapListener();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                toggleZoom(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!zoomed) return false;
                matrix.postTranslate(-dx, -dy);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setSingleTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    public void setViewStateChangedListener(onViewState listener) {
        stateListener = listener;
    }

    /** Zooms 2x about (x, y) from the fitted picture, or back to the fitted picture. */
    private void toggleZoom(float x, float y) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        zoomed = !zoomed;
        if (zoomed) {
            fitType = getScaleType();
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            // The zoom is fixed at 2x here, with no pinch or fling.
            matrix.postScale(2f, 2f, x, y);
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        } else {
            setScaleType(fitType);
        }
        if (stateListener != null) stateListener.onViewStateChanged(!zoomed);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
