package net.zalsano.collagemaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A collage cell's frame: shows its children through the mask drawable given to init, rounds its
 * corners by setCornerRadius, and draws a selection border while it is focusable.
 */
public class MaskableFrameLayout extends FrameLayout {

    /**
     * The mask shape, and the bitmap made from it at the view's size; both null mean no mask.
     */
    Drawable mDrawableMask;
    Bitmap mFinalMask;
    private int mCornerRadius;
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint();

    public MaskableFrameLayout(Context context) {
        this(context, null);
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mBorderPaint.setColor(getResources().getColor(R.color.sub_color));
    }

    void init(int maskResource) {
        mDrawableMask = getResources().getDrawable(maskResource);
        mFinalMask = null;
        invalidate();
    }

    void setCornerRadius(int cornerRadius) {
        mCornerRadius = cornerRadius;
        invalidate();
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int saved = canvas.save();
        if (mCornerRadius > 0) {
            Path corners = new Path();
            corners.addRoundRect(new RectF(0, 0, width, height), mCornerRadius, mCornerRadius, Path.Direction.CW);
            canvas.clipPath(corners);
        }
        if (mDrawableMask == null) {
            super.dispatchDraw(canvas);
        } else {
            if (mFinalMask == null || mFinalMask.getWidth() != width || mFinalMask.getHeight() != height) {
                mFinalMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mDrawableMask.setBounds(0, 0, width, height);
                mDrawableMask.draw(new Canvas(mFinalMask));
            }
            canvas.saveLayer(0, 0, width, height, null);
            super.dispatchDraw(canvas);
            canvas.drawBitmap(mFinalMask, 0, 0, mMaskPaint);
        }
        canvas.restoreToCount(saved);
        if (isFocusable()) {
            float inset = mBorderPaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, width - inset, height - inset, mBorderPaint);
        }
    }
}
