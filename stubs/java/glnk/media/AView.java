// Stand-in for the Glnk (Goolink) P2P SDK's AView: a view that an AViewRenderer draws into.
package glnk.media;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class AView extends View {
    private AViewRenderer renderer;

    public AView(Context context) {
        super(context);
    }

    public AView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAViewRender(AViewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer != null) {
            renderer.onRender(canvas);
        }
    }
}
