// Stand-in for the fork of the edmodo cropper that the app calls: com.edmodo.cropper.CropImageView.
// Written from the app's calls, not from the library. It shows the bitmap it is given (scaled as
// setImageScaleType says) under a crop frame that the user moves by dragging inside it and resizes
// by dragging its corners or edges (corners only, keeping the ratio, when the aspect ratio is
// fixed). getActualCropRect gives the frame in the bitmap's pixels and getCroppedImage the bitmap
// cut to it. Shrunk names kept as the app calls them: a(x, y) sets the aspect ratio, a(l, t, r, b)
// sets the frame in view pixels, a() puts the frame back to its default place.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class CropImageView extends View {
    private static final int GUIDELINES_OFF = 0;
    private static final int GUIDELINES_ON_TOUCH = 1;
    private static final int GUIDELINES_ON = 2;

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int LEFT = 2;
    private static final int TOP = 4;
    private static final int RIGHT = 8;
    private static final int BOTTOM = 16;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final Paint promptPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap bitmap;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
    private float density;
    private boolean fixedAspectRatio;
    private int aspectX = 1;
    private int aspectY = 1;
    private int guidelines = GUIDELINES_ON_TOUCH;
    private final List<String> promptText = new ArrayList<>();

    /** The image's place in the view, and the part of it that the view shows. */
    private final RectF imageRect = new RectF();
    private final RectF bounds = new RectF();
    private float scale;
    /** The crop frame in view pixels; set by a(l, t, r, b) or placed by default. */
    private final RectF window = new RectF();
    private boolean windowSet;

    private int dragging = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScreenDensity(context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setColor(Color.argb(170, 255, 255, 255));
        shadePaint.setColor(Color.argb(180, 0, 0, 0));
        promptPaint.setColor(Color.WHITE);
        promptPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setScreenDensity(float density) {
        this.density = density > 0 ? density : 1f;
        borderPaint.setStrokeWidth(3f * this.density);
        guidelinePaint.setStrokeWidth(this.density);
        promptPaint.setTextSize(14f * this.density);
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        layoutImage();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetWindowIfDefault();
    }

    /** setAspectRatio */
    public void a(int aspectRatioX, int aspectRatioY) {
        // A ratio with a zero or negative side is silently ignored here and the old one kept,
        // whereas the edmodo cropper throws IllegalArgumentException.
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            aspectX = aspectRatioX;
            aspectY = aspectRatioY;
        }
        resetWindowIfDefault();
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setPromptText(List<String> lines) {
        promptText.clear();
        if (lines != null) {
            promptText.addAll(lines);
        }
        invalidate();
    }

    /** Puts the crop frame back to its default place. */
    public void a() {
        windowSet = false;
        placeDefaultWindow();
        invalidate();
    }

    /** Sets the crop frame, in view pixels. */
    public void a(float left, float top, float right, float bottom) {
        window.set(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
        windowSet = true;
        clampWindow();
        invalidate();
    }

    /** The crop frame in the pixels of the bitmap given. */
    public RectF getActualCropRect() {
        if (bitmap == null) {
            return new RectF();
        }
        RectF r = new RectF(window);
        if (scale > 0) {
            r.set((window.left - imageRect.left) / scale, (window.top - imageRect.top) / scale,
                    (window.right - imageRect.left) / scale, (window.bottom - imageRect.top) / scale);
        }
        r.set(Math.max(0, r.left), Math.max(0, r.top),
                Math.min(bitmap.getWidth(), r.right), Math.min(bitmap.getHeight(), r.bottom));
        return r;
    }

    /** The bitmap cut to the crop frame. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        RectF r = getActualCropRect();
        int x = Math.min(Math.round(r.left), bitmap.getWidth() - 1);
        int y = Math.min(Math.round(r.top), bitmap.getHeight() - 1);
        int w = Math.max(1, Math.min(Math.round(r.width()), bitmap.getWidth() - x));
        int h = Math.max(1, Math.min(Math.round(r.height()), bitmap.getHeight() - y));
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Places the image in the view as the scale type says, then the frame on it. */
    private void layoutImage() {
        int vw = getWidth();
        int vh = getHeight();
        if (bitmap == null || vw == 0 || vh == 0) {
            imageRect.setEmpty();
            bounds.setEmpty();
            scale = 0;
            invalidate();
            return;
        }
        float sx = (float) vw / bitmap.getWidth();
        float sy = (float) vh / bitmap.getHeight();
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            scale = Math.max(sx, sy);
        } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            scale = Math.min(1f, Math.min(sx, sy));
        } else if (scaleType == ImageView.ScaleType.CENTER) {
            scale = 1f;
        } else {
            scale = Math.min(sx, sy);
        }
        float iw = bitmap.getWidth() * scale;
        float ih = bitmap.getHeight() * scale;
        imageRect.set((vw - iw) / 2f, (vh - ih) / 2f, (vw + iw) / 2f, (vh + ih) / 2f);
        bounds.set(Math.max(0, imageRect.left), Math.max(0, imageRect.top),
                Math.min(vw, imageRect.right), Math.min(vh, imageRect.bottom));
        if (windowSet) {
            clampWindow();
        } else {
            placeDefaultWindow();
        }
        invalidate();
    }

    private void resetWindowIfDefault() {
        if (!windowSet) {
            placeDefaultWindow();
        }
        invalidate();
    }

    /** The default frame: the shown image less a tenth on each side, at the ratio if it is fixed. */
    private void placeDefaultWindow() {
        if (bounds.isEmpty()) {
            return;
        }
        float w = bounds.width() * 0.8f;
        float h = bounds.height() * 0.8f;
        if (fixedAspectRatio) {
            float ratio = (float) aspectX / aspectY;
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        window.set(bounds.centerX() - w / 2f, bounds.centerY() - h / 2f,
                bounds.centerX() + w / 2f, bounds.centerY() + h / 2f);
    }

    /** Keeps the frame within the shown image, moving it in before shrinking it. */
    private void clampWindow() {
        if (bounds.isEmpty()) {
            return;
        }
        float w = Math.min(window.width(), bounds.width());
        float h = Math.min(window.height(), bounds.height());
        float left = Math.max(bounds.left, Math.min(window.left, bounds.right - w));
        float top = Math.max(bounds.top, Math.min(window.top, bounds.bottom - h));
        window.set(left, top, left + w, top + h);
    }

    private float minSize() {
        return 40f * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        canvas.drawRect(bounds.left, bounds.top, bounds.right, window.top, shadePaint);
        canvas.drawRect(bounds.left, window.bottom, bounds.right, bounds.bottom, shadePaint);
        canvas.drawRect(bounds.left, window.top, window.left, window.bottom, shadePaint);
        canvas.drawRect(window.right, window.top, bounds.right, window.bottom, shadePaint);
        if (guidelines == GUIDELINES_ON || (guidelines == GUIDELINES_ON_TOUCH && dragging != NONE)) {
            for (int n = 1; n < 3; n++) {
                float x = window.left + window.width() * n / 3f;
                float y = window.top + window.height() * n / 3f;
                canvas.drawLine(x, window.top, x, window.bottom, guidelinePaint);
                canvas.drawLine(window.left, y, window.right, y, guidelinePaint);
            }
        }
        canvas.drawRect(window, borderPaint);
        float lineHeight = promptPaint.getTextSize() * 1.4f;
        float y = window.centerY() - lineHeight * (promptText.size() - 1) / 2f + promptPaint.getTextSize() / 3f;
        for (String line : promptText) {
            canvas.drawText(line, window.centerX(), y, promptPaint);
            y += lineHeight;
        }
    }

    /** Which part of the frame a touch at x, y takes hold of. */
    private int grab(float x, float y) {
        float reach = 24f * density;
        boolean nearLeft = Math.abs(x - window.left) < reach;
        boolean nearRight = Math.abs(x - window.right) < reach;
        boolean nearTop = Math.abs(y - window.top) < reach;
        boolean nearBottom = Math.abs(y - window.bottom) < reach;
        boolean withinX = x > window.left - reach && x < window.right + reach;
        boolean withinY = y > window.top - reach && y < window.bottom + reach;
        int edges = NONE;
        if (withinY && nearLeft) {
            edges |= LEFT;
        } else if (withinY && nearRight) {
            edges |= RIGHT;
        }
        if (withinX && nearTop) {
            edges |= TOP;
        } else if (withinX && nearBottom) {
            edges |= BOTTOM;
        }
        boolean corner = (edges & (LEFT | RIGHT)) != 0 && (edges & (TOP | BOTTOM)) != 0;
        if (edges != NONE && (corner || !fixedAspectRatio)) {
            return edges;
        }
        return window.contains(x, y) ? MOVE : NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || bounds.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = grab(x, y);
                lastX = x;
                lastY = y;
                if (dragging != NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return dragging != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragging == NONE) {
                    return false;
                }
                drag(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                invalidate();
                return true;
            default:
                return dragging != NONE;
        }
    }

    private void drag(float dx, float dy) {
        windowSet = true;
        if (dragging == MOVE) {
            float left = Math.max(bounds.left, Math.min(window.left + dx, bounds.right - window.width()));
            float top = Math.max(bounds.top, Math.min(window.top + dy, bounds.bottom - window.height()));
            window.offsetTo(left, top);
            return;
        }
        float min = minSize();
        RectF r = new RectF(window);
        if ((dragging & LEFT) != 0) {
            r.left = Math.max(bounds.left, Math.min(r.left + dx, r.right - min));
        } else if ((dragging & RIGHT) != 0) {
            r.right = Math.min(bounds.right, Math.max(r.right + dx, r.left + min));
        }
        if ((dragging & TOP) != 0) {
            r.top = Math.max(bounds.top, Math.min(r.top + dy, r.bottom - min));
        } else if ((dragging & BOTTOM) != 0) {
            r.bottom = Math.min(bounds.bottom, Math.max(r.bottom + dy, r.top + min));
        }
        if (fixedAspectRatio) {
            // The height follows the width; where that leaves the image both shrink together.
            float ratio = (float) aspectX / aspectY;
            float h = r.width() / ratio;
            float room = (dragging & TOP) != 0 ? r.bottom - bounds.top : bounds.bottom - r.top;
            if (h > room) {
                h = room;
                float w = h * ratio;
                if ((dragging & LEFT) != 0) {
                    r.left = r.right - w;
                } else {
                    r.right = r.left + w;
                }
            }
            if ((dragging & TOP) != 0) {
                r.top = r.bottom - h;
            } else {
                r.bottom = r.top + h;
            }
        }
        window.set(r);
    }
}
