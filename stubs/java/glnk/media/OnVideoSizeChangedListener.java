// Stand-in for the Glnk (Goolink) P2P SDK's OnVideoSizeChangedListener.
package glnk.media;

public interface OnVideoSizeChangedListener {
    void onVideoSizeChanged(ASurfaceRenderer renderer, int width, int height);

    void onVideoSizeChanged(AViewRenderer renderer, int width, int height);
}
