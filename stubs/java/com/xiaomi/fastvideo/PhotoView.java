// Stand-in for the Xiaomi fastvideo library's PhotoView: the view that shows decoded video frames.
// Here it shows the last frame bitmap handed to it, and snap gives a copy of that frame.
package com.xiaomi.fastvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class PhotoView extends View {
    private Bitmap frame;

    public interface PhotoSnapCallback {
        /** Called with a copy of the shown frame, or null when none is shown. */
        void onSnap(Bitmap bitmap);
    }

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void showFrame(Bitmap bitmap) {
        frame = bitmap;
        postInvalidate();
    }

    public void snap(final PhotoSnapCallback callback) {
        final Bitmap shown = frame;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSnap(shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false));
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
