/*
 * A layout that consumes every touch on its area and tells its listener each time a finger first
 * goes down. It draws only a fully transparent rectangle over its full size.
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
import android.view.MotionEvent;

public class DummyOverlayBackground extends ConstraintLayout
{
    public DummyOverlayBackground(Context context)
    {
        super(context);
        // Layouts skip onDraw by default; clearing that flag makes the override below run.
        setWillNotDraw(false);
        init();
    }
    public DummyOverlayBackground(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
        init();
    }

    void init()
    {
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placededit);
        paint = new Paint();
        // An alpha of 0 makes the paint fully transparent, so the rectangle drawn in onDraw is
        // invisible.
        paint.setColor(Color.argb(0, 0, 0, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                FireEvent();
                break;
        }
        // Returns true for every event, so touches never reach views beneath; only the down
        // notifies the listener.
        return true;
    }

    Paint paint;
    Bitmap bitmap;
    Rect dst;

    @Override
    public void onDraw(Canvas canvas)
    {
        canvas.drawRect(new Rect(0,0,canvas.getWidth(),canvas.getHeight()), paint);
    }

    OnDownListener listener;

    public interface OnDownListener
    {
        void OnDown();
    }

    /**
     * One listener; a later call replaces it and null silences it.
     */
    public void SetOnDownListener(OnDownListener inputlistener)
    {
        listener = inputlistener;
    }

    private void FireEvent()
    {
        if (listener != null)
        {
            listener.OnDown();
        }
    }

}
