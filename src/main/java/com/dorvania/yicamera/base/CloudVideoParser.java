/*
 * Reads an m3u8 playlist from a file into lists of timed segments and converts between timeline
 * times and playback offsets. parse opens the file and parses it leniently with the iheartradio
 * m3u8 library. parsePlaylist then either rebuilds only playbackSegments, or rebuilds segmentList,
 * marks, ranges and playbackSegments together. Each segment's start comes from
 * TimeUtil.parseTimeFromUrl on its URL, and its duration is the track duration in milliseconds.
 * locateByTime reads segmentList and ranges, while the other locate methods read playbackSegments,
 * so their answers depend on which parse mode ran last. The getters hand out the fields
 * themselves.
 */
package com.dorvania.yicamera.base;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.syvolin.log.AntsLog;
import com.dorvania.yicamera.util.TimeUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudVideoParser {
    /**
     * Spans built from runs of segments whose gaps are no larger than a segment's duration;
     * rebuilt only when parse is called with refreshDiscountinusList false.
     */
    private CopyOnWriteArrayList<TimeRange> ranges;
    /**
     * Start times of segments whose playlist item carries a discontinuity, plus range starts at 4x
     * or faster; rebuilt only in the full parse mode.
     */
    private CopyOnWriteArrayList<TimeMark> marks;
    /**
     * Every segment from the last full parse; still null before the first parse.
     */
    private CopyOnWriteArrayList<Segment> segmentList;
    /**
     * Rebuilt on every parse, whichever mode is used; creation and clearing are done under
     * synchronized(this).
     */
    private CopyOnWriteArrayList<Segment> playbackSegments;

    /**
     * Pairs an offset into the concatenated segments, counted in summed segment durations, with a
     * time on the segment timeline.
     */
    public static class PlaybackPosition {
        public int offset;
        public long time;

        public PlaybackPosition(int offset, long time) {
            this.offset = offset;
            this.time = time;
        }
    }

    /**
     * Carries only the message of whatever failed inside parse; the original exception is not
     * attached as a cause.
     */
    public static class ParserException extends Exception {
        public ParserException(String msg) {
            super(msg);
        }
    }


    /**
     * Because the catch takes every Exception, an open or read failure reaches callers as
     * ParserException rather than IOException. A failure while closing the stream is only printed.
     */
    public void parse(String fileName, boolean refreshDiscountinusList, int currentPlaySpeed) throws IOException, ParserException {
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(fileName);
            com.iheartradio.m3u8.data.Playlist m3u8 = new com.iheartradio.m3u8.PlaylistParser(inputStream, Format.EXT_M3U,
                    Encoding.UTF_8, com.iheartradio.m3u8.ParsingMode.LENIENT).parse();
            // The two timing logs bracket parsePlaylist so its run time can be read from the log.
            AntsLog.d("timing", "time2:" + System.currentTimeMillis());
            parsePlaylist(m3u8, refreshDiscountinusList, currentPlaySpeed);
            AntsLog.d("timing", "time3:" + System.currentTimeMillis());
        } catch (Exception e) {
            throw new ParserException(e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null playlist leaves every list unchanged. refreshDiscountinusList true rebuilds only
     * playbackSegments; false also clears and rebuilds marks, segmentList and ranges.
     */
    private void parsePlaylist(com.iheartradio.m3u8.data.Playlist value, boolean refreshDiscountinusList, int currentPlaySpeed) {
        if (value != null) {
            List<com.iheartradio.m3u8.data.TrackData> items = value.getMediaPlaylist().getTracks();

            // The lists are created lazily here, so each getter returns null until the first
            // non-null playlist has been parsed.
            if (segmentList == null) {
                segmentList = new CopyOnWriteArrayList<>();
            }

            if (ranges == null) {
                ranges = new CopyOnWriteArrayList<>();
            }

            if (marks == null) {
                marks = new CopyOnWriteArrayList<>();
            }

            synchronized (this) {
                if (playbackSegments == null) {
                    playbackSegments = new CopyOnWriteArrayList<>();
                }
            }

            if (refreshDiscountinusList) {
                synchronized (this) {
                    // In this branch segmentList, marks and ranges keep their contents from the
                    // previous full parse.
                    playbackSegments.clear();
                }

                for (com.iheartradio.m3u8.data.TrackData item : items) {
                    Segment segment = new Segment();
                    // The track duration in seconds becomes milliseconds and is truncated, for
                    // example 9.8 s becomes 9800.
                    segment.duration = (long) (item.getTrackInfo().duration * 1000);
                    segment.url = item.getUri();
                    // A segment counts as discontinuous when the item's hasDiscontinuity() flag is false.
                    segment.discontinuous = !item.hasDiscontinuity();

                    segment.start = TimeUtil.parseTimeFromUrl(segment.url);
                    synchronized (this) {
                        playbackSegments.add(segment);
                    }
                }
            } else {
                // currentTime is the end of the open range, and 0 means no range is open yet, so
                // range is only dereferenced after the first segment has created it.
                long currentTime = 0;
                TimeRange range = null;

                marks.clear();
                segmentList.clear();
                ranges.clear();
                synchronized (this) {
                    if (playbackSegments != null) {
                        synchronized (this) {
                            playbackSegments.clear();
                        }
                    }
                }

                for (com.iheartradio.m3u8.data.TrackData item : items) {
                    Segment segment = new Segment();
                    segment.duration = (long) (item.getTrackInfo().duration * 1000);
                    segment.url = item.getUri();
                    segment.discontinuous = !item.hasDiscontinuity();
                    segment.start = TimeUtil.parseTimeFromUrl(segment.url);

                    // Marks the start of each segment whose playlist item has the discontinuity
                    // flag set.
                    if (!segment.discontinuous) {
                        TimeMark mark = new TimeMark();
                        mark.start = segment.start;
                        marks.add(mark);
                    }
                    //handle the discontinous case for begin
                    if (segmentList != null && segmentList.size() > 0 && marks != null &&
                            (marks.size() == 0 || marks.get(0).start > segmentList.get(0).start)
                            && segment.start > segmentList.get(0).start) {
                        // The check runs against the segments added in earlier iterations.
                        // Example: first segment starts at 1000 without the flag, second at 11000
                        // with it, so marks is [11000]. Because 11000 > 1000, 1000 is put at the
                        // front. After that marks[0] equals segmentList[0].start, so the insert
                        // does not repeat.
                        TimeMark mark = new TimeMark();
                        mark.start = segmentList.get(0).start;
                        marks.add(0, mark);
                    }

                    // At speed 4 or above, each segment is treated as covering four times its
                    // duration on the timeline.
                    if (currentPlaySpeed >= 4) {
                        int multipler = 4;
                        // Joins the segment to the open range when it starts no more than one
                        // segment duration after the range end. Example: range begin 100000,
                        // currentTime 110000, segment start 115000 with duration 10000 at 4x gives
                        // a length of 15000 + 40000 = 55000 and an end of 155000.
                        if (currentTime != 0 && (segment.start -currentTime) <= segment.duration) {

                            range.length = (segment.start - range.begin)
                                    + (segment.duration * multipler);
                            range.end = segment.start + segment.duration * multipler;
                            currentTime =  segment.start + segment.duration * multipler;
                        } else {
                            range = new TimeRange();
                            range.begin = segment.start;
                            range.length = segment.duration * multipler;
                            range.end = segment.start + segment.duration * multipler;
                            // An empty marks list also gets a mark for this segment.
                            if (marks.isEmpty() || marks.get(marks.size() - 1).start != segment.start) {
                                TimeMark mark = new TimeMark();
                                mark.start = segment.start;
                                marks.add(mark);
                            }
                            ranges.add(range);
                            currentTime = segment.start +  segment.duration * multipler;
                        }
                    } else {
                        // Same joining rule as above, without the multiplier. Example: begin
                        // 100000, currentTime 110000, next start 115000 with duration 10000 gives
                        // a length of 25000 and an end of 125000. A 12000 gap would start a new
                        // range instead.
                        if (currentTime != 0 && (segment.start - currentTime) <= segment.duration) {
                            range.length = (segment.start - range.begin) + segment.duration;
                            range.end = segment.start + segment.duration;
                            currentTime = segment.start + segment.duration;
                        } else {
                            range = new TimeRange();
                            range.begin = segment.start;
                            range.length = segment.duration;
                            range.end = segment.start + segment.duration;
                            ranges.add(range);
                            currentTime =  segment.start + segment.duration;
                        }
                    }
                    // Both lists receive the same Segment objects.
                    segmentList.add(segment);
                    playbackSegments.add(segment);
                }
            }

        }
    }

    public CopyOnWriteArrayList<TimeRange> getRanges() {
        return ranges;
    }

    public CopyOnWriteArrayList<Segment> getSegments() {
        return segmentList;
    }

    public CopyOnWriteArrayList<TimeMark> getMarks() {
        return marks;
    }

    /**
     * Returns null before any full parse. The offset adds up the durations of segments that end
     * before time. Example: segments (1000, 10000) and (20000, 10000) with time 25000 give 10000 +
     * 5000 = 15000 and a returned offset of 16000. With time 15000, which falls in the gap, the
     * time snaps to 20000 and the returned offset is 11000.
     */
    public PlaybackPosition locateByTime(long time) {
        if (segmentList != null) {
            int totleOffset = 0;
            long totleTime = 0;
            long segStartTime = 0;
            long segEndtime = 0;
            if (segmentList.size() > 0) {
                segStartTime = segmentList.get(0).start;
                segEndtime = segmentList.get(0).start + segmentList.get(0).duration;
            }

            //walk the segments, accumulating the playback offset up to the given time
            for (Segment segment : segmentList) {
                // A time before the first segment gives offset 0 and snaps the time to the first
                // start.
                if (time < segStartTime) {
                    totleOffset = 0;
                    totleTime = segStartTime;
                    break;
                } else if (time >= segment.start && time <= segment.start + segment.duration) {
                    totleOffset = (int) (totleOffset + (time - segment.start));
                    totleTime = time;
                    break;
                } else if (time < segment.start && time > segEndtime) {
                        totleTime = segment.start;
                        break;
                }

                totleOffset = (int) (totleOffset + segment.duration);
                totleTime = segment.start + segment.duration;
                segEndtime = segment.start + segment.duration;
                // Only reached when the time lies past the last segment. The offset becomes the
                // full total and is reduced by 2000 when the total exceeds 2000.
                if ((segmentList.get(segmentList.size() - 1) == segment)
                        && (totleOffset > 2000)) {
                    totleOffset -= 2000;//offset error
                }

            }


            //clamp the time to the end of the last cloud video range
            if (!ranges.isEmpty() && totleTime > ranges.get(ranges.size() -1).end) {
                totleTime = ranges.get(ranges.size() - 1).end;
            }

            // Every result, including the before-start case, gets 1000 added to its offset.
            return new PlaybackPosition(totleOffset + 1000, totleTime);
        } else {
            return null;
        }
    }

    //maps a time to a playback offset; mode 1 is normal speed, other modes assume 4x playback
    public PlaybackPosition locateByTimeAndMode(long time, int mode) {
        int totleOffset = 0;

        // With no segments, or a time at or before the first start, the offset is 0 and the time
        // is returned unchanged.
        if (playbackSegments == null || playbackSegments.size() <= 0 || time <= playbackSegments.get(0).start) {
            return new PlaybackPosition(totleOffset, time);
        }

        // At or after the last start the offset is the total duration minus 30000 in every mode,
        // which is negative when the total is under 30000.
        if (time >= playbackSegments.get(playbackSegments.size() - 1).start) {
            for (Segment segment : playbackSegments) {
                totleOffset = (int) (totleOffset + segment.duration);
            }
            totleOffset -= 30000;
            return new PlaybackPosition(totleOffset, time);
        }

        // Finds i with start(i) ≤ time < start(i+1). Each earlier segment adds its full duration
        // at the end of its iteration.
        for (int i = 0; i < playbackSegments.size() - 1; i++) {
            if (time >= playbackSegments.get(i).start &&
                    time < playbackSegments.get(i + 1).start) {

                if (mode == 1) {
                    // Example: starts 1000 and 21000, each lasting 10000, with time 6000 gives
                    // 5000. A time inside the gap before the next start yields more than the
                    // segment's duration.
                    totleOffset = (int) ((time - playbackSegments.get(i).start) + totleOffset);
                    return new PlaybackPosition(totleOffset, time);
                } else {
                    int multipler = 4;

                    // At 4x the segment covers start + 4 × duration on the timeline. Example:
                    // start 1000, duration 10000, time 21000 adds (21000 − 1000) / 4 = 5000.
                    long calculateEndtime = (playbackSegments.get(i).start +
                            playbackSegments.get(i).duration * multipler);
                    if ( time < calculateEndtime) {
                        if ((calculateEndtime - time)/ multipler > playbackSegments.get(i).duration) {
                            totleOffset = (int) (totleOffset + playbackSegments.get(i).duration);
                        } else {
                            totleOffset = (int) (totleOffset +
                                    (time - playbackSegments.get(i).start) / multipler);
                        }
                    } else {
                        totleOffset = (int) (totleOffset + playbackSegments.get(i).duration);
                    }
                    // The break skips the full-duration add below, so segment i is counted only
                    // once.
                    break;
                }

            }

            totleOffset = (int) (totleOffset + playbackSegments.get(i).duration);
        }

        return new PlaybackPosition(totleOffset, time);
    }



    /**
     * The inverse of the offset mapping. Durations are summed until the offset falls inside a
     * segment, and the offset is returned unchanged. Example: starts 1000 and 21000, each lasting
     * 10000, with offset 15000. Mode 1 gives 21000 + 10000 − 5000 = 26000; other modes give 21000
     * + 40000 − 20000 = 41000.
     */
    public PlaybackPosition locateByPosition(int offsetPosition, int mode) {
        long totleTime = 0;

        if (playbackSegments != null) {
            long totalDuration = 0;
            for (Segment segment : playbackSegments) {
                totalDuration = totalDuration + segment.duration;

                if (offsetPosition < totalDuration) {

                    if (mode == 1) {
                        totleTime = segment.start + segment.duration
                                - (totalDuration - offsetPosition);
                    } else {
                        int multiper = 4;
                        totleTime = segment.start + segment.duration * multiper
                                - (totalDuration - offsetPosition) * multiper;
                    }
                    break;
                }
            }

            // This also fires when the computed time is exactly 0, not only when the offset lies
            // past every segment.
            if ( totleTime == 0 && playbackSegments.size() > 0) {
                //no time found: fall back to the start of the last segment
                totleTime = playbackSegments.get(playbackSegments.size() - 1).start;
            }
        }
        return new PlaybackPosition(offsetPosition, totleTime);
    }

    /**
     * Same mapping as locateByPosition, but each segment passed without a hit sets the time to the
     * end of the last segment. An offset beyond the total therefore yields start + duration of the
     * last segment, and an empty list yields 0.
     */
    public PlaybackPosition locateFromPosition(int offsetPosition, int mode) {
        long totleTime = 0;

        if (playbackSegments != null) {
            long totalDuration = 0;
            for (Segment segment : playbackSegments) {
                totalDuration = totalDuration + segment.duration;

                if (offsetPosition < totalDuration) {
                    if (mode == 1) {
                        totleTime = segment.start + segment.duration
                                - (totalDuration - offsetPosition);
                    } else {
                        int multiper = 4;
                        totleTime = segment.start + segment.duration * multiper
                                - (totalDuration - offsetPosition) * multiper;
                    }
                    break;
                }

                totleTime = playbackSegments.get(playbackSegments.size() - 1).start +
                        playbackSegments.get(playbackSegments.size() - 1).duration;
            }
        }

        return new PlaybackPosition(offsetPosition, totleTime);
    }

    /**
     * start comes from the URL, duration is in milliseconds, and discontinuous is the negation of
     * the playlist item's discontinuity flag.
     */
    public static class Segment {
         public String url;
         public boolean discontinuous;
         public long start;
         public long duration;
    }

    public static class TimeMark {
        public long start;
    }

    /**
     * As filled by parsePlaylist, length always equals end − begin.
     */
    public static class TimeRange {
        public long begin;
        public long end;
        public long length;
    }
}
