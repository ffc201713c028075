/*
 * A text view that, on every draw, paints a filled circle inside a ring of a second color behind
 * its text. Colors come from color strings read by Color.parseColor, and the ring width from
 * density-independent pixels. Until the setters run, both colors are 0, which is transparent, and
 * the ring width is 0.
 */
package com.eldetor.wearcastslibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CircularTextView extends AppCompatTextView {

    private float strokeWidth;
    int strokeColor;
    int solidColor;

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint mCircleColor = new Paint();
        mCircleColor.setColor(solidColor);
        mCircleColor.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint strokeColorPaint = new Paint();
        strokeColorPaint.setColor(strokeColor);
        strokeColorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The larger side becomes the diameter. A 40x60 view gets a circle of radius 30 centered
        // at (30,30).
        int H = Math.max(getHeight(), getWidth());

        int H2 = H / 2;

        // Forces the view square at that pixel size.
        this.setHeight(H);
        this.setWidth(H);

        canvas.drawCircle(H / 2.0F, H / 2.0F, H2, strokeColorPaint);
        // The inner circle is smaller by strokeWidth, which leaves a ring of stroke color around
        // the fill. The text is drawn after this, on top.
        canvas.drawCircle(H / 2.0F, H / 2.0F, H2 - strokeWidth, mCircleColor);

        super.draw(canvas);
    }

    public void setSolidColor(String color) {
        solidColor = Color.parseColor(color);
    }

    public void setStrokeColor(String color) {
        strokeColor = Color.parseColor(color);
    }

    /**
     * Converts dp to pixels by the screen density, so 2 dp at density 2.0 gives 4 px.
     */
    public void setStrokeWidth(int dp) {
        float d = getContext().getResources().getDisplayMetrics().density;
        strokeWidth = dp * d;
    }
}
