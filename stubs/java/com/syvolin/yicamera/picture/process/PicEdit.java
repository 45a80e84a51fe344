// Stand-in for the maker's panorama stitcher: places the tiles side by side in the given order,
// then rotates the strip by the camera's angle and mirrors it when mirror_flip is set.
package com.syvolin.yicamera.picture.process;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

public class PicEdit {
    private static final PicEdit instance = new PicEdit();

    public static PicEdit a() {
        return instance;
    }

    /** Returns the stitched picture, or null when a tile cannot be read. */
    public Bitmap a(ArrayList<String> tiles, int angle, int mirrorFlip) {
        List<Bitmap> bitmaps = new ArrayList<>();
        int width = 0;
        int height = 0;
        for (String path : tiles) {
            Bitmap tile = BitmapFactory.decodeFile(path);
            if (tile == null) {
                return null;
            }
            bitmaps.add(tile);
            width += tile.getWidth();
            height = Math.max(height, tile.getHeight());
        }
        if (bitmaps.isEmpty()) {
            return null;
        }
        Bitmap strip = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        int x = 0;
        for (Bitmap tile : bitmaps) {
            canvas.drawBitmap(tile, x, 0, null);
            x += tile.getWidth();
            tile.recycle();
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        if (mirrorFlip != 0) {
            matrix.postScale(-1, 1);
        }
        return matrix.isIdentity() ? strip : Bitmap.createBitmap(strip, 0, 0, width, height, matrix, true);
    }
}
