package com.alleren.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is drawn with rounded corners. A radius of half the width or more
 * makes a square view draw a circle; 0 draws square corners.
 */
public class RoundedImageView extends ImageView {
    private float _cornerRadius;
    private final Path _clip = new Path();
    private final RectF _rect = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(float radius) {
        _cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_cornerRadius > 0) {
            _rect.set(0, 0, getWidth(), getHeight());
            _clip.reset();
            _clip.addRoundRect(_rect, _cornerRadius, _cornerRadius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(_clip);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
