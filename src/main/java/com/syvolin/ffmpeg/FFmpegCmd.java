/*
 * Builds ffmpeg argument lists: an instance holds an ordered list of strings, addArg appends one
 * and returns the same object for chaining, and toArgs copies the list into the array that
 * FFmpegUtil.execute takes. Every static builder starts with "ffmpeg" and appends one fixed
 * command shape, with the caller's paths and values inserted verbatim.
 */
package com.syvolin.ffmpeg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 构建ffmpeg操作命令
 */

public class FFmpegCmd
{
    private List<String> args = new ArrayList<>();

    public String[] toArgs()
    {
        String[] array = new String[args.size()];
        args.toArray(array);
        return array;
    }

    /**
     * 输出语句拼接器
     */
    public FFmpegCmd addArg(String param)
    {
        args.add(param);
        return this;
    }

    /**
     * 照片转Ts
     * 帧率为 20，
     * @param imagePath 图片的路径
     * @param duration 要转多长时间的ts，单位秒
     * @param dstPath 输出路径
     * @param picHw 输出的宽高
     */
    public static FFmpegCmd buildImageLoop(String imagePath, int duration, String dstPath, String picHw)
    {
        FFmpegCmd cmd = new FFmpegCmd();

        // -loop 1 repeats the single image without end, so -t is what stops the output; at -r 20 a
        // duration of 5 gives about 100 frames. picHw goes to -s, which takes a WIDTHxHEIGHT size
        // such as 1280x720.
        cmd.addArg("ffmpeg")
           .addArg("-f").addArg("image2")
           .addArg("-loop").addArg("1")
           .addArg("-i").addArg(imagePath)
           .addArg("-vcodec").addArg("libx264")
           .addArg("-r").addArg("20")
           .addArg("-s").addArg(picHw)
           .addArg("-x264-params").addArg("bframes=0")
           .addArg("-profile:v").addArg("main")
           .addArg("-level").addArg("3.0")
         .addArg("-t").addArg(String.valueOf(duration))
           .addArg("-pix_fmt").addArg("yuvj420p")
           .addArg(dstPath);

        return cmd;
    }

    /**
     * 截取视频片段
     * @param in 例如： http://localhost:8000/hls-session0/stream%d.ts
     * @param out 例如： /sdcard/v2/clipped.mp4
     * @param safeOffset 安全切割的点偏移量
     * @param safetyLength 向后安全延伸的长度
     */
    public static FFmpegCmd buildTrim(String in, String out, String safeOffset, String safetyLength)
    {
        FFmpegCmd cmd = new FFmpegCmd();
        // Because -ss and -t follow -i, they apply to the output: ffmpeg reads from the start and
        // drops everything before safeOffset. Both values pass through as strings, so seconds or
        // hh:mm:ss forms reach ffmpeg unchanged.
        cmd.addArg("ffmpeg")
           .addArg("-i").addArg(in)
           .addArg("-ss").addArg(safeOffset)
           .addArg("-t").addArg(safetyLength)
           .addArg("-c").addArg("copy")
           .addArg("-preset").addArg("superfast")
           .addArg(out);

        return  cmd;
    }


    /**
     * 将视频和音频合并为一个新的mp4
     * @param srcPath 视频输入路径
     * @param aPath 音频输入路径
     * @param dstPath 输出路径
     * @param dependent true时映射第一个输入的0号流和第二个输入的0号流
     */
    public static FFmpegCmd buildMux(String srcPath, String aPath, String dstPath, boolean dependent)
    {
        FFmpegCmd cmd = new FFmpegCmd();

        cmd.addArg("ffmpeg").addArg("-i").addArg(srcPath);
        cmd.addArg("-i").addArg(aPath);
        // Without dependent no -map is added, and ffmpeg picks streams by its default selection
        // rules.
        if(dependent)
        {
            cmd.addArg("-map").addArg("0:0"); // v
            cmd.addArg("-map").addArg("1:0"); // a
        }

        // -shortest stops the output when the shorter input ends, and -y overwrites an existing
        // dstPath without prompting.
        cmd.addArg("-c").addArg("copy")
           .addArg("-preset").addArg("superfast")
           .addArg("-shortest")
           .addArg("-f").addArg("MP4")
           .addArg("-y")
           .addArg(dstPath);

        return cmd;
    }

    /**
     * 音频淡入淡出效果
     * @param srcPath 输入路径
     * @param dstPath 输出路径
     * @param startPts 淡出的起始时间
     */
    public static FFmpegCmd buildFade(String srcPath, String dstPath , int startPts)
    {
        FFmpegCmd cmd = new FFmpegCmd();

        // With startPts 9 the filter is afade=t=in:ss=0:d=1,afade=t=out:st=9:d=1, giving one
        // second of fade-in from the start and one second of fade-out from 9 s; audio is
        // re-encoded by the filter while video is stream-copied.
        cmd.addArg("ffmpeg")
           .addArg("-i").addArg(srcPath)
           .addArg("-af").addArg(String.format(Locale.getDefault(), "afade=t=in:ss=0:d=1,afade=t=out:st=%d:d=1", startPts))
           .addArg("-metadata").addArg("genre=timelapsed")
           .addArg("-c:v").addArg("copy")
           .addArg("-preset").addArg("superfast")
           .addArg(dstPath);

        return cmd;
    }

    /**
     * ffmpeg -stream_loop 10 -i temp.ts -acodec copy -y temp999.ts
     */
    public static FFmpegCmd buildStreamLoop(String srcPath, String dstPath, int loops)
    {
        FFmpegCmd cmd = new FFmpegCmd();
        // -stream_loop counts extra passes, so loops 10 plays the input 11 times; only audio is
        // stream-copied, and video is encoded with ffmpeg's default for the output format.
        cmd.addArg("ffmpeg")
           .addArg("-stream_loop")
           .addArg(String.valueOf(loops))
           .addArg("-i").addArg(srcPath)
           .addArg("-acodec").addArg("copy")
           .addArg("-y")
           .addArg(dstPath);

        return cmd;
    }

    /**
     * 将mp4转成Annex-B格式的ts
     * ffmpeg -i xxx.mp4  -c copy -bsf:v h264_mp4toannexb -f mpegts xxx.ts
     * @param srcPath  .mp4
     * @param dstPath .ts
     */
    public static FFmpegCmd buildAnnexB(String srcPath, String dstPath)
    {
        FFmpegCmd cmd = new FFmpegCmd();
        cmd.addArg("ffmpeg").addArg("-i").addArg(srcPath)
           .addArg("-c").addArg("copy")
           .addArg("-bsf:v").addArg("h264_mp4toannexb")
           .addArg("-f").addArg("mpegts")
           .addArg(dstPath);

        return cmd;
    }

    /**
     * 拼接两个ts
     * @param inPath1 须为Annex-B格式的ts
     * @param inPath2 须为Annex-B格式的ts
     * @param outPath 输出路径
     */
    public static FFmpegCmd buildConcat(String inPath1, String inPath2, String outPath)
    {
        FFmpegCmd cmd = new FFmpegCmd();
        // The concat: protocol joins the two files byte by byte, which is why both must be Annex-B
        // TS and why neither path may contain '|'. aac_adtstoasc rewrites TS-style AAC headers so
        // the audio can be copied into an MP4-style container.
        cmd.addArg("ffmpeg").addArg("-f").addArg("mpegts").addArg("-i")
           .addArg(String.format("concat:%s|%s", inPath1, inPath2))
           .addArg("-metadata").addArg("genre=timelapsed")
           .addArg("-c").addArg("copy")
           .addArg("-r").addArg("20")
           .addArg("-bsf:a").addArg("aac_adtstoasc")
           .addArg(outPath);

        return cmd;
    }


    @Override
    public String toString()
    {
        // An empty list yields the bare class name; otherwise each argument is followed by one
        // space, the last one included, and this is the form logged before each run.
        if (args == null || args.size() <= 0)
        {
            return "FFmpegCmd";
        }
        StringBuilder builder = new StringBuilder();
        for (String each : args)
        {
            builder.append(each).append(" ");
        }
        return builder.toString();
    }
}
