// Stand-in for the TUTK (Kalay) AV SDK's AVFrame: one audio or video frame from a camera. The
// camera stand-in fills its video frames; the app reads these members.
package com.tutk.IOTC;

public class AVFrame {
    /** Codec of a video frame that is one JPEG picture. */
    public static final short MEDIA_CODEC_VIDEO_MJPEG = 0x4F;

    public byte[] frmData;
    public int liveFlag;
    public PanState panState;
    private short codecId;
    private int frmNo;
    private byte inloss;
    private byte outloss;
    /** Seconds. */
    private long timeStamp;
    private int videoWidth;
    private int videoHeight;
    private boolean iFrame;
    private boolean covered;

    public AVFrame() {
    }

    public AVFrame(byte[] frmData, short codecId, int frmNo, long timeStamp, int videoWidth, int videoHeight, boolean iFrame) {
        this.frmData = frmData;
        this.codecId = codecId;
        this.frmNo = frmNo;
        this.timeStamp = timeStamp;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.iFrame = iFrame;
    }

    public short getCodecId() {
        return codecId;
    }

    public int getFrmNo() {
        return frmNo;
    }

    public byte getInloss() {
        return inloss;
    }

    public byte getOutloss() {
        return outloss;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isIFrame() {
        return iFrame;
    }

    public boolean isCovered() {
        return covered;
    }

    /** Pan-tilt state flags a PTZ camera puts in each frame. */
    public static class PanState {
        public int flags;

        public boolean isPanMoving() {
            return (flags & 1) != 0;
        }

        public boolean isPresetState() {
            return (flags & 2) != 0;
        }

        public boolean isCuriseState() {
            return (flags & 4) != 0;
        }

        public boolean isMoveTrackState() {
            return (flags & 8) != 0;
        }

        public boolean isPanoramaCapturingState() {
            return (flags & 16) != 0;
        }

        public boolean isXBorderState() {
            return (flags & 32) != 0;
        }

        public boolean isYBorderState() {
            return (flags & 64) != 0;
        }
    }
}
