// Stand-in for ijkplayer-java's tv.danmaku.ijk.media.player.IMediaPlayer: the player interface and
// the listener interfaces the video screens implement. The project's IjkVideoView hands the work on
// to android.media.MediaPlayer and reports through these listeners.
package tv.danmaku.ijk.media.player;

/**
 * Declares only two position getters and four listeners, far fewer than ijkplayer's IMediaPlayer.
 */
public interface IMediaPlayer {

    long getCurrentPosition();

    long getDuration();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }
}
