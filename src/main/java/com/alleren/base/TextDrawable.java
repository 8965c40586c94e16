package com.alleren.base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable showing one line of grey text, centred in its bounds, e.g. as a background hint
 * of an empty list. The size is in pixels.
 */
public class TextDrawable extends Drawable {
    private final String _text;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextDrawable(String text, float size) {
        _text = text;
        _paint.setColor(Color.GRAY);
        _paint.setTextSize(size);
        _paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The baseline goes half the text height below the centre, so the text is centred.
        float y = bounds.exactCenterY() - (_paint.descent() + _paint.ascent()) / 2;
        canvas.drawText(_text, bounds.exactCenterX(), y, _paint);
    }

    @Override
    public void setAlpha(int alpha) {
        _paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
