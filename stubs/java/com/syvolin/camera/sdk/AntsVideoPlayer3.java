// Stand-in for the camera SDK's AntsVideoPlayer3: the live-view player view. It decodes the frames
// it is given (JPEG pictures, as the camera stand-in sends) and shows them, or a bitmap it is given,
// and snaps the one shown; once a second it reports the bytes and frames received, and taps on it
// are reported to its listeners.
package com.syvolin.camera.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tutk.IOTC.AVFrame;
import com.xiaomi.fastvideo.DecodeOneVideoFrameCallback;
import com.xiaomi.fastvideo.HardDecodeExceptionCallback;
import com.xiaomi.fastvideo.PhotoView;
import com.xiaomi.fastvideo.VideoFrame;

public class AntsVideoPlayer3 extends PhotoView {
    private OnMotionClickListener motionClickListener;
    private OnPizJumpListener pizJumpListener;
    private int portraitWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int portraitHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    private DecodeOneVideoFrameCallback frameCallback;
    private OnDataRateChangedListener dataRateListener;
    /** Since when (uptime ms) the bytes and frames received are counted. */
    private long countStart;
    private int bytesReceived;
    private int framesReceived;

    public interface OnDataRateChangedListener {
        void onDataRateChanged(int rate, int flow);

        void onFrameRateCalculate(int frameRate);

        void onLongTimeNoDataHappened();

        void onLongTimeDecodeErrorHappened();

        void onFrameBufferIsFull();

        void onScreenScaleChanged(float scale);

        void onScreenWindowChanged(boolean scaled, int left, int top, int right, int bottom, int width, int height);

        void onZoomChanged(int zoom);
    }

    public interface OnMotionClickListener {
        void onMotionClick(View view, MotionEvent event);
    }

    public interface OnPizJumpListener {
        void jumpToPosition(int x, int y);
    }

    public AntsVideoPlayer3(Context context) {
        super(context);
    }

    public AntsVideoPlayer3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Chooses the decoder (the platform's, either way) and who hears of each decoded frame. */
    public void init(Context context, boolean hardDecode, String model, HardDecodeExceptionCallback exceptionCallback,
                     DecodeOneVideoFrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    public void addAvFrame(AVFrame frame) {
        Bitmap picture = BitmapFactory.decodeByteArray(frame.frmData, 0, frame.frmData.length);
        if (picture != null) {
            showFrame(picture);
            if (frameCallback != null) {
                VideoFrame decoded = new VideoFrame();
                decoded.timeStamp = frame.getTimeStamp();
                frameCallback.onDecodeOneVideoFrameFinish(decoded);
            }
        }
        long now = SystemClock.uptimeMillis();
        if (countStart == 0) {
            countStart = now;
        }
        bytesReceived += frame.frmData.length;
        framesReceived++;
        if (now - countStart >= 1000) {
            if (dataRateListener != null) {
                // rate in kbit/s, flow in bytes
                dataRateListener.onDataRateChanged((int) (bytesReceived * 8000L / 1024 / (now - countStart)), bytesReceived);
                dataRateListener.onFrameRateCalculate((int) (framesReceived * 1000L / (now - countStart)));
            }
            countStart = now;
            bytesReceived = 0;
            framesReceived = 0;
        }
    }

    public void addBitmap(Bitmap bitmap) {
        showFrame(bitmap);
    }

    public void clearView() {
        showFrame(null);
    }

    public void setFrameFlowPattern(int pattern) {
    }

    public void setSurfaceScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public boolean getHasSensorScrolled() {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void release() {
        showFrame(null);
    }

    public void layOutPortrait(int width, int height) {
        portraitWidth = width;
        portraitHeight = height;
        layOutPortrait();
    }

    public void layOutPortrait() {
        resize(portraitWidth, portraitHeight);
    }

    public void layOutLandscape() {
        resize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void resize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
    }

    public void setOnDataRateChangedListener(OnDataRateChangedListener listener) {
        dataRateListener = listener;
    }

    public void setOnMotionClickListener(OnMotionClickListener listener) {
        motionClickListener = listener;
    }

    public void setOnPizJumpListener(OnPizJumpListener listener) {
        pizJumpListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (motionClickListener != null) {
                motionClickListener.onMotionClick(this, event);
            }
            if (pizJumpListener != null) {
                pizJumpListener.jumpToPosition((int) event.getX(), (int) event.getY());
            }
        }
        return true;
    }
}
