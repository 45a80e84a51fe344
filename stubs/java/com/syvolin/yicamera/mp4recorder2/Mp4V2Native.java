// Stand-in for the maker's mp4v2-based recorder: records a camera's frames to an MP4. Frames are
// kept as raw streams (video as sent, audio as ADTS AAC) and Debian's ffmpeg program puts them in
// the MP4, at 20 frames a second, when recording stops.
package com.syvolin.yicamera.mp4recorder2;

import com.dorvania.yicamera.bean.DeviceInfo;
import com.tutk.IOTC.AVFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Mp4V2Native {
    private static final Mp4V2Native instance = new Mp4V2Native();
    private String path;
    private FileOutputStream video;
    private FileOutputStream audio;

    public static Mp4V2Native getInstance() {
        return instance;
    }

    public synchronized boolean isRecording() {
        return video != null;
    }

    public synchronized void startRecord(String path) {
        try {
            this.path = path;
            video = new FileOutputStream(path + ".video");
            audio = new FileOutputStream(path + ".aac");
        } catch (IOException e) {
            video = null;
        }
    }

    public synchronized void recordVideoFrame(AVFrame frame, DeviceInfo device, int speed) {
        write(video, frame);
    }

    public synchronized void recordAudioFrame(AVFrame frame, String model) {
        write(audio, frame);
    }

    private void write(FileOutputStream out, AVFrame frame) {
        try {
            if (out != null && frame.frmData != null) {
                out.write(frame.frmData);
            }
        } catch (IOException ignored) {
        }
    }

    /** Returns the MP4's path, or null when nothing was recorded or it could not be written. */
    public synchronized String stopRecord() {
        if (video == null) {
            return null;
        }
        File videoFile = new File(path + ".video");
        File audioFile = new File(path + ".aac");
        boolean made = false;
        try {
            video.close();
            audio.close();
            if (videoFile.length() > 0) {
                List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-framerate", "20", "-i", videoFile.getPath()));
                if (audioFile.length() > 0) {
                    cmd.addAll(Arrays.asList("-f", "aac", "-i", audioFile.getPath()));
                }
                cmd.addAll(Arrays.asList("-c", "copy", path));
                made = new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0;
            }
        } catch (IOException | InterruptedException e) {
            made = false;
        } finally {
            video = null;
            audio = null;
            videoFile.delete();
            audioFile.delete();
        }
        return made ? path : null;
    }

    /** Removes the last recording. */
    public synchronized void deleteTrashFile() {
        if (path != null) {
            new File(path).delete();
        }
    }
}
