/*
 * Draws its picture clipped to a circle centred in the view, whose diameter is the shorter side.
 * When border is set, it then strokes a white ring over the circle's edge.
 */
package com.norvinor.familyteam.lib.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to a circle; with border, a ring is drawn around it,
 * wider on ten-inch screens.
 */
public class RoundedImageView extends ImageView {

    private boolean ten_inch;
    private boolean border;

    public RoundedImageView(Context context, boolean ten_inch, boolean border) {
        super(context);
        this.ten_inch = ten_inch;
        this.border = border;
    }

    /**
     * When inflated from layout XML, both flags stay false, so no ring is drawn.
     */
    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        Path circle = new Path();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // Saving and restoring limits the clip to the picture, so the ring drawn below is not
        // clipped away.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
        if (border) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(ten_inch ? 6 : 3);
            // Pulling the radius in by half the stroke keeps the ring inside the view. A 120 px
            // view with a 6 px stroke draws at radius 57, spanning 54 to 60.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - paint.getStrokeWidth() / 2, paint);
        }
    }
}
