// Stand-in for barcodescanner (dm7) 1.9.x: me.dm7.barcodescanner.zxing.ZXingScannerView, the
// camera scanner view. The phone camera is a device that is not here: the view only keeps whether
// its camera is started, its flash/focus settings and the formats it decodes, and draws a
// viewfinder. A decoded result comes from the host through deliverResult: while the camera is
// started and the result's format is one of the formats set, the view stops (as after a real
// scan) and hands the result to the registered handler. d() and e() are the shrunk startCamera()
// and stopCamera().
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ZXingScannerView extends FrameLayout {
    public static final List<BarcodeFormat> ALL_FORMATS =
            Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats = ALL_FORMATS;
    private boolean cameraStarted;
    private boolean flash;
    private boolean autoFocus = true;

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZXingScannerView(Context context) {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4f * context.getResources().getDisplayMetrics().density);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = new ArrayList<>(formats);
    }

    public void startCamera() {
        cameraStarted = true;
        invalidate();
    }

    public void stopCamera() {
        cameraStarted = false;
        invalidate();
    }

    /** startCamera */
    public void d() {
        startCamera();
    }

    /** stopCamera */
    public void e() {
        stopCamera();
    }

    public boolean isCameraStarted() {
        return cameraStarted;
    }

    public void setFlash(boolean on) {
        flash = on;
    }

    public void setAutoFocus(boolean on) {
        autoFocus = on;
    }

    /**
     * Delivers a code the camera decoded. Returns whether it reached the handler: it does not
     * while the camera is stopped, without a handler, or for a format not being decoded.
     */
    public boolean deliverResult(Result result) {
        if (!cameraStarted || resultHandler == null
                || (result.getBarcodeFormat() != null && !formats.contains(result.getBarcodeFormat()))) {
            return false;
        }
        stopCamera();
        resultHandler.handleResult(result);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(cameraStarted ? Color.DKGRAY : Color.BLACK);
        float side = Math.min(getWidth(), getHeight()) * 0.625f;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        canvas.drawRect(left, top, left + side, top + side, framePaint);
    }
}
