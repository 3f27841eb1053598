package com.drasanex.iot.qrscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** Draws the scan frame over the camera preview and dims the rest. */
public class ViewfinderView extends View {
    /** Height in dp of a 16:9 screen that is 360dp wide; taller screens count as long. */
    public static final int SCREEN_16_9_H = 640;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * For a 1080-wide view this gives bottom 567, side 378, left 351 and top 189.
     */
    private float framingRectRatio = 0.525f;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setFramingRectRatio(float framingRectRatio) {
        this.framingRectRatio = framingRectRatio;
        // Redraws with the new frame. Decoding reads getFramingRect on each frame, so it follows
        // at once.
        invalidate();
    }

    /**
     * The scan frame: a square centred across the view, its lower edge at framingRectRatio × width,
     * its side two thirds of that.
     */
    public Rect getFramingRect() {
        // Depends only on the width, so before layout, with width 0, this is Rect(0, 0, 0, 0).
        int bottom = (int) (getWidth() * framingRectRatio);
        int side = bottom * 2 / 3;
        int left = (getWidth() - side) / 2;
        return new Rect(left, bottom - side, left + side, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getFramingRect();
        int width = getWidth();
        paint.setStyle(Paint.Style.FILL);
        // Alpha 0x99 is about 60% black.
        paint.setColor(0x99000000);
        // Four bands around the frame, so the frame itself stays undimmed.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xFF2D8DFF);
        canvas.drawRect(frame, paint);
    }
}
