// Stand-in for the Glnk (Goolink) P2P SDK's VideoRenderer: what a player draws decoded video with.
package glnk.media;

import android.graphics.Bitmap;
import android.view.View;

public abstract class VideoRenderer {
    abstract int setPlayerRenderer(long playerRenderer);

    public abstract int start();

    public abstract void stop();

    public abstract void clearScreen();

    public abstract Bitmap getFrame();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    public abstract View getView();

    public abstract void release();
}
