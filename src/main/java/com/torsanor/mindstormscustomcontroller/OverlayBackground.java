/*
 * Lays out children as a ConstraintLayout and paints a translucent white fill over its whole area
 * behind them; init prepares the paint, and onDraw stretches a rectangle to the canvas size on
 * each draw.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

public class OverlayBackground extends ConstraintLayout
{
    Bitmap bitmap;
    Paint paint;
    Rect dst;
    Rect canvrect;

    public OverlayBackground(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, and this flag makes it run.
        setWillNotDraw(false);
        init();
    }
    public OverlayBackground(Context context, AttributeSet attr)
    {
        super(context, attr);
        setWillNotDraw(false);
        init();
    }
    void init()
    {
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placededit);
        paint = new Paint();
        // An alpha of 60 out of 255 makes the white fill about 24% opaque.
        paint.setColor(Color.argb(60, 255, 255, 255));
        canvrect = new Rect(0,0,0,0);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The rectangle is resized on every draw, so it follows the canvas after a resize.
        canvrect.right = canvas.getWidth();
        canvrect.bottom = canvas.getHeight();
        canvas.drawRect(canvrect,paint);
    }


}
