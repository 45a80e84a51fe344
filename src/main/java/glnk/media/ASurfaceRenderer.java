/*
 * Draws decoded video frames onto a SurfaceView's Surface and relays native player events to a
 * Java listener. The static callbacks prepareBitmap, releaseBitmap and postRender unwrap the weak
 * reference handed to native_setup: prepareBitmap swaps in a fresh frame bitmap, and postRender
 * locks the surface canvas, clears it and draws the bitmap through the current matrix. Events go
 * through postEventFromNative to an EventHandler on a looper thread, which forwards video size
 * changes to the registered listener. The byte-array lock serialises the bitmap swap, the pause
 * flag and surface drawing, while nativeLockRender also guards frame copies in getFrame.
 */
package glnk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;

public final class ASurfaceRenderer extends VideoRenderer implements SurfaceHolder.Callback{

    private static String TAG_LOG = "ASurfaceRender-Java";

    private static final int SURFACE_RENDER = 1;
    private static final int SURFACE_SET_VIDEO_SIZE = 5;

    /**
     * Bitmap that frames are written into; onPrepareBitmap replaces it, getFrame copies it and
     * release recycles it.
     */
    private Bitmap mCanvasBitmap = null;
    private Context mContext = null;
    private EventHandler mEventHandler = null;
    private Matrix matrix = new Matrix();
    private Paint mPaint = new Paint();
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(
            PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode dstoverMode = new PorterDuffXfermode(
            PorterDuff.Mode.DST_OVER);
    private PaintFlagsDrawFilter paintFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Zero-length array used only as a monitor; it guards mCanvasBitmap, mFlags and both
     * lockCanvas/unlockCanvasAndPost pairs, so a pause or a bitmap swap cannot interleave with a
     * draw.
     */
    private byte[] lock = new byte[0];
    /**
     * Nonzero while paused; onRender returns without drawing until resume sets it back to 0.
     */
    private int mFlags = 0;
    private SurfaceView surfaceView;

    /**
     * Not assigned by any Java code here; EventHandler treats zero as the native side being gone
     * and drops events.
     */
    private long mNativeContext;
    private Surface mSurface;

    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    public ASurfaceRenderer(Context context, SurfaceView surface) {

        mContext = context;
        surfaceView = surface;

        // The Surface is taken from the holder once, and the push-buffers type and this callback
        // are registered only when a view is given.
        if (surface != null){
            mSurface = surface.getHolder().getSurface();
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceView.getHolder().addCallback(this);
        }else{
            mSurface = null;
        }

        // Events are delivered on the constructing thread's looper if it has one, otherwise on the
        // main looper; with neither, mEventHandler stays null and postEventFromNative drops every
        // event.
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
        native_setup(new WeakReference<ASurfaceRenderer>(this));
    }
    /**
     * Paints one frame. It skips while paused or while the surface is invalid; otherwise it clears
     * the whole canvas with a CLEAR-mode paint, draws the bitmap through the current matrix and
     * posts the canvas.
     */
    private  void onRender(Bitmap avFrameBitmap){
        try {
            synchronized (lock) {
                if(mFlags != 0) {return;}

                if(mSurface.isValid() == false){return;}

                // Passing null asks for the whole surface; a null canvas means nothing is drawn or
                // posted for this frame.
                Canvas canvas = mSurface.lockCanvas(null);

                if (canvas != null ) {
                    mPaint.setXfermode(clearMode);
                    canvas.drawPaint(mPaint);
                    mPaint.setXfermode(dstoverMode);
                    // The draw filter adds the anti-alias and bitmap-filter flags to draws on this
                    // canvas, so scaled frames are smoothed.
                    canvas.setDrawFilter(paintFilter);
                    canvas.drawBitmap(avFrameBitmap, getMatrix(), null);
                    mSurface.unlockCanvasAndPost(canvas);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void clearScreen(){

    }

    /**
     * Installs aim and returns the matrix it replaced, so a caller can swap a transform in and
     * restore the old one later.
     */
    public Matrix matrixChangeTo(Matrix aim) {
        Matrix current = getMatrix();
        setMatrix(aim);
        return current;
    }

    /**
     * Returns the live instance, so changes a caller makes to it apply to the next drawn frame.
     */
    public Matrix getMatrix() {
        return this.matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * Allocates a w-by-h RGB_565 bitmap before taking the lock (2 bytes per pixel, so 640 by 480
     * takes 614,400 bytes). It then recycles the old bitmap and installs the new one under lock,
     * so getFrame cannot copy a bitmap that is being swapped out.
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

    /**
     * Gets the current frame
     *
     * @return a copy of the frame, or null if an error occurred or the frame
     *         could not be locked
     */
    @Override
    public Bitmap getFrame(){
        Bitmap frame = null;

        // A negative result means the native render lock was not taken, and null is returned
        // without copying.
        int ret = nativeLockRender();
        if(ret >= 0){
            try{
                synchronized(lock){
                    // The copy is also made under the Java lock so a concurrent onPrepareBitmap
                    // cannot recycle the source mid-copy; any exception here leaves frame null.
                    frame = Bitmap.createBitmap(mCanvasBitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sits outside the try, so the native lock is released even when the copy fails.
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
        return -1;
    }

    @Override
    public void stop(){

    }
    /**
     * Only sets the flag under lock; the surface keeps whatever frame was last posted.
     */
    public boolean pause() {
        synchronized(lock){
            mFlags = 1; // 0: play, 1: pause
            return true;
        }
    }

    /**
     * When isShow is true, redraws the latest frame copy once, or posts just a cleared canvas if
     * getFrame returned null, before clearing the pause flag. This refreshes the screen before the
     * next decoded frame arrives.
     */
    public boolean resume(boolean isShow) {
        if(isShow){
            Bitmap frame = getFrame();
            try {
                synchronized(lock) {
                    if (mSurface.isValid()){
                        Canvas canvas = mSurface.lockCanvas(null);
                        if (canvas != null ) {
                            mPaint.setXfermode(clearMode);
                            canvas.drawPaint(mPaint);
                            mPaint.setXfermode(dstoverMode);
                            if (frame != null)
                                canvas.drawBitmap(frame, getMatrix(), null);
                            mSurface.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // onRender resumes drawing only from this point on.
        synchronized(lock) {
            mFlags = 0;
        }
        return true;
    }



    @Override
    public void release(){
        // The bitmap is recycled under the lock and before native_release, so it cannot overlap a
        // getFrame copy or an onPrepareBitmap swap.
        synchronized(lock){
            if(mCanvasBitmap != null){
                mCanvasBitmap.recycle();
                mCanvasBitmap = null;
            }
        }

        native_release();
    }

    @Override
    public SurfaceView getView(){
        return surfaceView;
    }

    @Override
    protected void finalize() throws Throwable{
        super.finalize();
        release();
    }

    private final native void native_setup(Object weak_this);
    private final native int native_setPlayerRenderer(long playerRenderer);
    private final native void native_release();
    private native int nativeLockRender();
    private native void nativeUnlockRender();


    @Override
    public native int getVideoWidth();
    @Override
    public native int getVideoHeight();


    /**
     * Static handler that keeps a strong reference to the renderer and processes the messages
     * queued by postEventFromNative.
     */
    private static class EventHandler extends Handler {
        private ASurfaceRenderer mRender;

        public EventHandler(ASurfaceRenderer frame, Looper looper) {
            super(looper);
            mRender = frame;
        }

        @Override
        public void handleMessage(Message msg) {

            // A zero native context means the native side has been torn down, so queued events are
            // dropped with a warning.
            if (mRender.mNativeContext == 0) {
                Log.w(TAG_LOG, "ASurfaceRender went away with unhandled events");
                return;
            }
            switch (msg.what) {
                // Render messages are accepted but ignored; drawing happens through postRender
                // instead.
                case SURFACE_RENDER:
                    break;
                case SURFACE_SET_VIDEO_SIZE:
                    // Passes msg.arg1 and msg.arg2 in that order, on the handler's looper thread.
                    if (mRender.mOnVideoSizeChangedListener != null)
                        mRender.mOnVideoSizeChangedListener.onVideoSizeChanged(mRender, msg.arg1, msg.arg2);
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

    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("surfaceCreated");
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Unwraps the weak reference passed as weak_this and returns the bitmap that onPrepareBitmap
     * has just installed.
     */
    private static Bitmap prepareBitmap(Object weak_this, int w, int h){
        ASurfaceRenderer render = (ASurfaceRenderer)((WeakReference)weak_this).get();
        return render.onPrepareBitmap(w,h);
    }

    private static void releaseBitmap(Object weak_this, Bitmap bitmap){
        ASurfaceRenderer render = (ASurfaceRenderer)((WeakReference)weak_this).get();
        // Does nothing once the renderer has been garbage-collected.
        if(render != null) render.onReleaseBitmap(bitmap);
    }

    /**
     * Draws synchronously on the calling thread, unlike events, which are queued on the handler.
     */
    private static  void postRender(Object weak_this, Bitmap bitmap){
        ASurfaceRenderer render = (ASurfaceRenderer)((WeakReference)weak_this).get();
        if(render != null) render.onRender(bitmap);
    }

    /*
     * Called from native code when an event happens. The event is posted to
     * the EventHandler's thread. The first argument is the weak reference
     * passed to native_setup().
     */
    @SuppressWarnings("rawtypes")
    private static void postEventFromNative(Object weak_this, int what,
            int arg1, int arg2, Object obj) {
        ASurfaceRenderer fp  = (ASurfaceRenderer) ((WeakReference) weak_this).get();
        if (fp == null) {
            return;
        }

        if (fp.mEventHandler != null) {
            // obtainMessage reuses a pooled Message, and sendMessage queues it so the listener
            // runs on the handler's looper thread rather than the caller's.
            Message m  = fp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            fp.mEventHandler.sendMessage(m);
        }
    }
}
