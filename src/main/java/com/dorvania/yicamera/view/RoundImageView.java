/*
 * Draws an ImageView whose four corners are cut to quarter-ellipse curves. draw renders the normal
 * view into an offscreen ARGB bitmap, and each corner helper erases the wedge outside its arc with
 * the DST_OUT mask paint. The result is then copied to the real canvas. Corner radii come from
 * layout attributes in pixels, or 5 dp each when the view is built from code.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorvania.yicamera.R;

public class RoundImageView extends ImageView {
    /**
     * Horizontal corner radius in pixels. The default of 5 is scaled by density only on the code
     * path, so a layout that omits the attribute keeps 5 raw pixels.
     */
    private int cornerWidth = 5;
    private int cornerHeight = 5;
    private Paint maskPaint;
    private Paint bitmapPaint;

    public RoundImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {// 从布局文件获取属性
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
            // Indices 1 and 0 are positions within R.styleable.RoundImageView, so these reads
            // depend on how that styleable orders its attributes.
            cornerWidth = a.getDimensionPixelSize(1, cornerWidth);
            cornerHeight = a.getDimensionPixelSize(0, cornerHeight);
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            // For example, a density of 3.0 turns 5 into 15 px, and the compound assignment
            // truncates the result back to int.
            cornerWidth *= density;
            cornerHeight *= density;
        }

        maskPaint = new Paint();
        maskPaint.setColor(Color.WHITE);
        maskPaint.setAntiAlias(true);
        // DST_OUT keeps destination pixels only where the source is transparent, so the opaque
        // white wedges erase the image under them and white itself never appears.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));//这个属性是设置绘制时图像叠加模式
        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // Erasing on a separate bitmap leaves the cut corners fully transparent instead of
        // painted. createBitmap needs a non-zero width and height, and a new bitmap is made on
        // every draw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        super.draw(bitmapCanvas);

        // The corners are erased after super.draw, so they cut the finished content, including the
        // background.
        drawTopLeftCorner(bitmapCanvas);
        drawTopRightCorner(bitmapCanvas);
        drawBottomLeftCorner(bitmapCanvas);
        drawBottomRightCorner(bitmapCanvas);

        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);//将斌好的位图绘制到屏幕画布上
        bitmap.recycle();//回收位图内存
    }

    /**
     * Wedge path: from (0, cornerHeight) up to the origin, then right to (cornerWidth, 0). The arc
     * then runs on the ellipse in the 2w by 2h box from its top point (-90°) sweeping -90° to its
     * left point (180°), and the closed shape is the area between the corner and the curve.
     */
    private void drawTopLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, cornerHeight);
        path.lineTo(0, 0);
        path.lineTo(cornerWidth, 0);
        path.arcTo(new RectF(0, 0, cornerWidth * 2, cornerHeight * 2), -90f, -90f);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

    /**
     * Same wedge at the bottom-left: the arc starts at the ellipse's bottom point (90°) and sweeps
     * +90° to its left point at (0, height - cornerHeight).
     */
    private void drawBottomLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - cornerHeight);
        path.lineTo(0, getHeight());
        path.lineTo(cornerWidth, getHeight());
        path.arcTo(new RectF(0, getHeight() - cornerHeight * 2, 0 + 2 * cornerWidth, getHeight()), 90f, 90f);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

    /**
     * Bottom-right wedge: the arc runs from the ellipse's right point (0°) to its bottom point
     * (90°), meeting the path at (width - cornerWidth, height).
     */
    private void drawBottomRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - cornerWidth, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - cornerHeight);
        path.arcTo(new RectF(getWidth() - cornerWidth * 2, getHeight() - cornerHeight * 2, getWidth(), getHeight()), 0, 90f);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

    /**
     * Top-right wedge: the arc starts at the top point (width - cornerWidth, 0) and sweeps +90° to
     * the right point (width, cornerHeight).
     */
    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), cornerHeight);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - cornerWidth, 0);
        path.arcTo(new RectF(getWidth() - cornerWidth * 2, 0, getWidth(), 0 + cornerHeight * 2), -90f, 90f);
        path.close();
        canvas.drawPath(path, maskPaint);
    }
}
