/*
 * Renders native video frames into an AView through invalidation rather than by locking a Surface.
 * postRender only calls postInvalidate on the view. onRender then draws the current canvas bitmap
 * through the matrix onto a canvas supplied by its caller, holding the native render lock while it
 * draws. clearScreen and stop set a one-shot flag that makes the next onRender paint black instead
 * of a frame. Native events reach an EventHandler on a looper thread, which forwards video size
 * changes to the listener.
 */
package glnk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class
AViewRenderer extends VideoRenderer {
    private static String TAG_LOG = "AViewRenderer-Java";

    private static final int SURFACE_RENDER = 1;
    private static final int SURFACE_SET_VIDEO_SIZE = 5;

    private AView mView = null;;
    private Bitmap mCanvasBitmap = null;;
    private Context mContext = null;
    private EventHandler mEventHandler = null;
    /**
     * One-shot flag: clearScreen and stop set it, and start or the next onRender clears it;
     * onRender clears it after painting black.
     */
    private boolean isClearScreen = false;
    private Matrix matrix = new Matrix();
    private Paint mPaint = new Paint();
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(
            PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode dstoverMode = new PorterDuffXfermode(
            PorterDuff.Mode.DST_OVER);
    private PaintFlagsDrawFilter paintFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Guards only the bitmap swap in onPrepareBitmap; drawing, getFrame and release depend on the
     * native render lock instead.
     */
    private byte[] lock = new byte[0];
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    private long mNativeContext;

    /**
     * Registers itself with the view before native setup, then uses the current thread's looper
     * or, failing that, the main looper for events.
     */
    public AViewRenderer(Context context, AView view){
        mContext = context;
        mView = view;
        mView.setAViewRender(this);
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        mPaint.setAntiAlias(true);
        matrix.reset();

        /*
         * Native setup receives a weak reference to this object.
         */
        native_setup(new WeakReference<AViewRenderer>(this));
    }

    /**
     * Clears the canvas, then either paints black once and consumes isClearScreen, or draws
     * mCanvasBitmap under the native render lock. If the lock is refused, the canvas is left
     * cleared.
     */
    protected void onRender(Canvas canvas){

        try {
            mPaint.setXfermode(clearMode);
            canvas.drawPaint(mPaint);
            mPaint.setXfermode(dstoverMode);
            canvas.setDrawFilter(paintFilter);
            if (isClearScreen){
                canvas.drawColor(Color.BLACK);
                isClearScreen = false;
            }else{
                int ret = nativeLockRender();
                // Unlock runs only after a successful lock, and the null check covers a draw
                // before any bitmap has been prepared or after release.
                if(ret >= 0){
                    if(mCanvasBitmap != null){
                        canvas.drawBitmap(mCanvasBitmap, getMatrix(), null);
                    }
                    nativeUnlockRender();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Matrix matrixChangeTo(Matrix aim) {
        Matrix current = getMatrix();
        setMatrix(aim);
        return current;
    }

    public Matrix getMatrix() {
        return this.matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * Allocates a w-by-h RGB_565 bitmap outside the lock, then recycles the previous bitmap and
     * installs the new one under lock. The value returned is the bitmap just installed.
     */
    private Bitmap onPrepareBitmap(int w, int h){

        Bitmap bmp = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
        try{
            synchronized(lock){
                onReleaseBitmap(mCanvasBitmap);
                mCanvasBitmap = bmp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mCanvasBitmap;
    }

    private void onReleaseBitmap(Bitmap bmp){
        if(bmp != null){
            bmp.recycle();
        }
    }

    @Override
    public void clearScreen(){
        // Asynchronous: postInvalidate may be called from any thread, and the black fill happens
        // on the view's next draw.
        isClearScreen = true;
        mView.postInvalidate();
    }

    @Override
    public Bitmap getFrame(){
        Bitmap frame = null;

        // The copy is guarded only by the native lock; a negative result returns null without
        // touching the bitmap.
        int ret = nativeLockRender();
        if(ret >= 0){
            try{
                frame = Bitmap.createBitmap(mCanvasBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            nativeUnlockRender();
        }

        return frame;
    }

    @Override
    int setPlayerRenderer(long playerRenderer){
        return native_setPlayerRenderer(playerRenderer);
    }

    @Override
    public int start(){
        // Cancels any pending black fill and always returns 0.
        isClearScreen = false;
        return 0;
    }

    @Override
    public void stop(){
        // Only requests a black fill; the view is not invalidated here, so the fill appears on the
        // next draw.
        isClearScreen = true;
    }

    @Override
    public void release(){
        // The bitmap is recycled only if the native lock is obtained, but native_release runs
        // either way.
        int ret = nativeLockRender();
        if(ret >= 0){
            if(mCanvasBitmap != null){
                mCanvasBitmap.recycle();
                mCanvasBitmap = null;
            }
            nativeUnlockRender();
        }

        native_release();
    }

    @Override
    public AView getView(){
        return mView;
    }

    @Override
    protected void finalize() throws Throwable{
        release();
        super.finalize();
    }

    private final native void native_setup(Object weak_this);
    private final native int native_setPlayerRenderer(long playerRenderer);
    private final native void native_release();
    private final native int nativeLockRender();
    private final native void nativeUnlockRender();

    @Override
    public final native int getVideoWidth();
    @Override
    public final native int getVideoHeight();


    /**
     * Non-static inner class, so it reads the outer renderer's listener field directly.
     */
    private class EventHandler extends Handler {
        private AViewRenderer mRender;

        public EventHandler(AViewRenderer render, Looper looper) {
            super(looper);
            mRender = render;
        }

        @Override
        public void handleMessage(Message msg) {

            // A zero native context means the native side has been torn down, so queued events are
            // dropped with a warning.
            if (mRender.mNativeContext == 0) {
                Log.w(TAG_LOG, "AViewRenderer went away with unhandled events");
                return;
            }
            switch (msg.what) {
                case SURFACE_RENDER:
                    break;
                case SURFACE_SET_VIDEO_SIZE:
                    // Passes msg.arg1 and msg.arg2 in that order, on the handler's looper thread.
                    if (mOnVideoSizeChangedListener != null)
                        mOnVideoSizeChangedListener.onVideoSizeChanged(mRender, msg.arg1, msg.arg2);
                    break;

                default:
                    Log.e(TAG_LOG, "Unknown message type " + msg.what);
            }
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    private static Bitmap prepareBitmap(Object weak_this, int w, int h){
        AViewRenderer render = (AViewRenderer)((WeakReference)weak_this).get();
        return render.onPrepareBitmap(w,h);
    }

    private static void releaseBitmap(Object weak_this, Bitmap bitmap){
        AViewRenderer render = (AViewRenderer)((WeakReference)weak_this).get();
        if(render != null) render.onReleaseBitmap(bitmap);
    }

    private static  void postRender(Object weak_this, Bitmap bitmap){
        AViewRenderer render = (AViewRenderer)((WeakReference)weak_this).get();
        // Only schedules a redraw; onRender later reads mCanvasBitmap under the native lock.
        if(render != null) render.mView.postInvalidate();
    }

    /*
     * Called from native code when an event happens. The event is posted to
     * the EventHandler's thread. The first argument is the weak reference
     * passed to native_setup().
     */
    @SuppressWarnings("rawtypes")
    private static void postEventFromNative(Object weak_this, int what,
                                            int arg1, int arg2, Object obj) {
        AViewRenderer fp  = (AViewRenderer) ((WeakReference) weak_this).get();
        if (fp == null) {
            return;
        }

        if (fp.mEventHandler != null) {
            // Queued to the handler so that the listener runs on its looper thread.
            Message m  = fp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            fp.mEventHandler.sendMessage(m);
        }
    }

}
