/*
 * Lays out children inside a RelativeLayout and clips their drawing to a polygon held in path.
 * setTriangle and setRect each build the polygon from the view's center and the given points, then
 * invalidate. Each dispatchDraw rebuilds the paint and the size rectangle, clips the canvas to the
 * polygon, stores the covered area in reg, paints a rounded rectangle with the SRC_IN paint, then
 * draws the children inside the clip. The radius from round or setCornerRadius applies only to
 * that rounded rectangle.
 */
package net.zalsano.collagemaker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class StarLayout extends RelativeLayout {

    private Path path = new Path();
    Path mPath;
    private int layoutCorner = 0;
    float mCornerRadius;

    private Paint paint;
    final String TAG = "LAYOUT";
    private RectF rect;

    public Region reg;

    public StarLayout(Context context) {
        super(context);
        init();
    }

    public StarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    private void init() {
        // The rectangle is rebuilt from the current size on every dispatchDraw, because the width
        // and height are still zero while the constructor runs.
        rect = new RectF(0, 0, getWidth(), getHeight());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#7EB5D6"));
    }

    public void setCornerRadius(int cornerRadius) {
        this.layoutCorner = cornerRadius;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        init();
        setClipChildren(true);
        setWillNotDraw(false);

        // Below API 18 the hardware pipeline does not support clipPath, so from API 11 up to that
        // level the view switches to a software layer.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        }
        if (path != null) {
            Path clipPath = new Path();
            clipPath.addPath(path);

            // Intersects with the clip the canvas arrived with: since API 28 clipPath takes no
            // other op (REPLACE throws for apps that target 28 or later).
            canvas.clipPath(clipPath);
            canvas.drawColor(Color.TRANSPARENT);
        }

        RectF rectF = new RectF();

        path.computeBounds(rectF, true);

        reg = new Region();
        // reg covers the pixels inside path, limited to the path's bounding box; casting to int
        // truncates, so a right edge of 250.7 becomes 250.
        reg.setPath(path, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));

        // layoutCorner, set through round or setCornerRadius, is used for both radii.
        canvas.drawRoundRect(rect, layoutCorner, layoutCorner, paint);
        super.dispatchDraw(canvas);
    }

    /**
     * Builds a ten-point star from fixed pixel offsets of up to 300 from the center, scaled to
     * neither the view size nor the density; in an 800x800 view the top tip lands at (400,100).
     */
    private Path Star() {
        Path path1 = new Path();

        // Integer division happens before the value widens to float, so an odd width of 401 gives
        // 200.
        float zero_x = getWidth() / 2;
        float zero_y = getHeight() / 2;

        Log.i(TAG, "width = " + getWidth());
        Log.i(TAG, "height = " + getHeight());

        path1.moveTo(zero_x, zero_y);//object center

        path1.lineTo(zero_x + 190, zero_y + 300);//1

        path1.lineTo(zero_x, zero_y + 210);//2

        path1.lineTo(zero_x - 190, zero_y + 300); //3

        path1.lineTo(zero_x - 160, zero_y + 90);//4
        path1.lineTo(zero_x - 300, zero_y - 70);//5

        path1.lineTo(zero_x - 100, zero_y - 110);//6
        path1.lineTo(zero_x, zero_y - 300);//7

        path1.lineTo(zero_x + 100, zero_y - 110);//8
        path1.lineTo(zero_x + 300, zero_y - 70);//9
        path1.lineTo(zero_x + 160, zero_y + 90);//10

        path1.lineTo(zero_x + 190, zero_y + 300);//1

        return path1;
    }

    public void round(int corner) {
        this.layoutCorner = corner;
        invalidate();
    }

    /**
     * The path runs center, pa, pb, pc, pa and is left open; filling or clipping closes it back to
     * the center. In a 400x400 view with points (0,0), (400,0) and (400,400), the center (200,200)
     * lies on the closing diagonal, so the shape is exactly the triangle.
     */
    public void setTriangle(Point pa, Point pb, Point pc) {
        Path newPath = new Path();
        float zero_x = getWidth() / 2;
        float zero_y = getHeight() / 2;
        newPath.moveTo(zero_x, zero_y);//object center

        newPath.lineTo(pa.x, pa.y);//1

        newPath.lineTo(pb.x, pb.y);//2
        newPath.lineTo(pc.x, pc.y); //3

        newPath.lineTo(pa.x, pa.y);//1

        path = newPath;
        invalidate();
    }

    /**
     * Follows the same pattern as setTriangle with four corners; all points are in this view's
     * pixel coordinates.
     */
    public void setRect(Point pa, Point pb, Point pc, Point pd) {
        Path newPath = new Path();
        float zero_x = getWidth() / 2;
        float zero_y = getHeight() / 2;
        newPath.moveTo(zero_x, zero_y);//object center

        newPath.lineTo(pa.x, pa.y);//1
        newPath.lineTo(pb.x, pb.y);//2
        newPath.lineTo(pc.x, pc.y); //3
        newPath.lineTo(pd.x, pd.y); //4

        newPath.lineTo(pa.x, pa.y);//1

        path = newPath;
        invalidate();
    }

}
