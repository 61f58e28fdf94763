package net.zalsano.collagemaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws one bitmap through a Matrix that the user can drag, scale and rotate. While focusable,
 * it also draws a frame, a delete handle at the bitmap's top-left corner and a scale/rotate
 * handle at its bottom-right corner.
 */
public class StickerView extends View {

    /**
     * Called after a tap on the delete handle has removed the sticker from its parent.
     */
    public interface OnStickerDeleteListener {
        void onDelete(StickerView stickerView);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_CONTROL = 2;
    /** Slack factor applied to the handle radius when hit-testing a handle. */
    private static final float HANDLE_SLACK = 1.5f;

    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    private final Path mFramePath = new Path();
    /** Mapped corners: top-left, top-right, bottom-right, bottom-left, as x, y pairs. */
    private final float[] mCorners = new float[8];
    private Paint mBitmapPaint;
    private Paint mFramePaint;
    private Paint mDeletePaint;
    private Paint mControlPaint;
    private float mHandleRadius;
    /** Smallest allowed length of the sticker's longer side. */
    private float mMinSize;

    private Bitmap mBitmap;
    private boolean mPlaced;
    private int mMode = MODE_NONE;
    private float mLastX;
    private float mLastY;
    private OnStickerDeleteListener mListener;

    public StickerView(Context context) {
        super(context);
        init();
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mHandleRadius = 12 * density;
        mMinSize = 4 * mHandleRadius;
        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mFramePaint = newPaint(Color.GRAY);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * density);
        mDeletePaint = newPaint(Color.parseColor("#F44336"));
        mControlPaint = newPaint(Color.parseColor("#4CAF50"));
    }

    private static Paint newPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    /**
     * Sets the sticker bitmap. It is centred with its longer side a third of the view's shorter
     * side, now if the view has a size, otherwise in onSizeChanged.
     */
    public void setWaterMark(Bitmap bitmap) {
        mBitmap = bitmap;
        mPlaced = false;
        placeIfReady();
        invalidate();
    }

    public void setOnStickerDeleteListener(OnStickerDeleteListener listener) {
        mListener = listener;
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        invalidate();
    }

    /**
     * Returns the axis-aligned bounds of the drawn bitmap in view coordinates.
     */
    public RectF getContentRect() {
        RectF rect = new RectF();
        if (mBitmap != null) {
            rect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mMatrix.mapRect(rect);
        }
        return rect;
    }

    public boolean isInDelete(float x, float y) {
        return isNearCorner(0, x, y);
    }

    public boolean isInController(float x, float y) {
        return isNearCorner(4, x, y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeIfReady();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
        if (isFocusable()) {
            mapCorners();
            mFramePath.reset();
            mFramePath.moveTo(mCorners[0], mCorners[1]);
            mFramePath.lineTo(mCorners[2], mCorners[3]);
            mFramePath.lineTo(mCorners[4], mCorners[5]);
            mFramePath.lineTo(mCorners[6], mCorners[7]);
            mFramePath.close();
            canvas.drawPath(mFramePath, mFramePaint);
            canvas.drawCircle(mCorners[0], mCorners[1], mHandleRadius, mDeletePaint);
            canvas.drawCircle(mCorners[4], mCorners[5], mHandleRadius, mControlPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isInDelete(x, y)) {
                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent != null) {
                        parent.removeView(this);
                    }
                    if (mListener != null) {
                        mListener.onDelete(this);
                    }
                    return true;
                }
                if (isInController(x, y)) {
                    mMode = MODE_CONTROL;
                } else if (isInBody(x, y)) {
                    mMode = MODE_DRAG;
                } else {
                    return false;
                }
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_DRAG) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                } else if (mMode == MODE_CONTROL) {
                    scaleAndRotate(x, y);
                } else {
                    return false;
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasActive = mMode != MODE_NONE;
                mMode = MODE_NONE;
                return wasActive;
            default:
                return mMode != MODE_NONE;
        }
    }

    /**
     * Scales and rotates about the sticker's centre by how the finger moved relative to it since
     * the last event, so the control corner follows the finger. Scaling stops at mMinSize.
     */
    private void scaleAndRotate(float x, float y) {
        mapCorners();
        float cx = (mCorners[0] + mCorners[4]) / 2;
        float cy = (mCorners[1] + mCorners[5]) / 2;
        float oldDist = (float) Math.hypot(mLastX - cx, mLastY - cy);
        float newDist = (float) Math.hypot(x - cx, y - cy);
        if (oldDist < 1 || newDist < 1) {
            return;
        }
        float width = (float) Math.hypot(mCorners[2] - mCorners[0], mCorners[3] - mCorners[1]);
        float height = (float) Math.hypot(mCorners[6] - mCorners[0], mCorners[7] - mCorners[1]);
        float scale = Math.max(newDist / oldDist, mMinSize / Math.max(width, height));
        float angle = (float) Math.toDegrees(
                Math.atan2(y - cy, x - cx) - Math.atan2(mLastY - cy, mLastX - cx));
        mMatrix.postScale(scale, scale, cx, cy);
        mMatrix.postRotate(angle, cx, cy);
    }

    /**
     * Centres the bitmap at its initial size once both the bitmap and the view size are known.
     */
    private void placeIfReady() {
        if (mPlaced || mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min(getWidth(), getHeight()) / 3f
                / Math.max(mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2,
                (getHeight() - mBitmap.getHeight() * scale) / 2);
        mPlaced = true;
        invalidate();
    }

    private void mapCorners() {
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        mMatrix.mapPoints(mCorners, new float[] {0, 0, w, 0, w, h, 0, h});
    }

    /**
     * Whether the point is within the slackened handle radius of the mapped corner whose x is at
     * the given index of mCorners.
     */
    private boolean isNearCorner(int index, float x, float y) {
        if (mBitmap == null) {
            return false;
        }
        mapCorners();
        return Math.hypot(x - mCorners[index], y - mCorners[index + 1])
                <= mHandleRadius * HANDLE_SLACK;
    }

    /**
     * Whether the point lies inside the rotated bitmap, tested in bitmap coordinates.
     */
    private boolean isInBody(float x, float y) {
        if (!mMatrix.invert(mInverse)) {
            return false;
        }
        float[] point = {x, y};
        mInverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= mBitmap.getWidth()
                && point[1] >= 0 && point[1] <= mBitmap.getHeight();
    }
}
