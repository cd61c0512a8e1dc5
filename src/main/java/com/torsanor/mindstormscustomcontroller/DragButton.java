/*
 * Reports touch drags to a single listener as down, move and up events, with each move given as
 * the offset in screen pixels from where the press began. A press records the view's position and
 * the raw pointer position. Each move computes the offset from those, and when self-dragging is
 * on, it moves the view by that offset before notifying. Every touch event is consumed.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DragButton extends View
{

    public DragButton(Context context)
    {
        super(context);
    }

    public DragButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Single listener; a new one replaces the old, and null silences notifications.
     */
    MoveEventListener listener;
    /**
     * When true the view follows the finger itself; when false only the listener hears about the
     * drag.
     */
    boolean shoulddragitself = false;

    public interface MoveEventListener
    {
        void OnDown();

        void OnMove(float dx, float dy);

        void OnUp();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Masking strips the pointer index, so actions compare equal to the base constants. A cancel
        // ends the drag as an up does; secondary-pointer actions fall through unhandled.
        int action = event.getActionMasked();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view may move during the drag, which
                // would shift view-relative event coordinates.
                startviewx = getX();
                startviewy = getY();
                startpointerx = event.getRawX();
                startpointery = event.getRawY();
                FireDown();
                break;
            case MotionEvent.ACTION_MOVE:
            {
                float PointerX = event.getRawX();
                float PointerY = event.getRawY();

                float dx = PointerX - startpointerx;
                float dy = PointerY - startpointery;

                if (shoulddragitself)
                {
                    // Placing the view at its start plus the total offset, rather than adding each
                    // step, keeps it from drifting; e.g. a start of x=100 and a pointer moved 30
                    // px right gives x=130.
                    float viewx = startviewx + dx;
                    float viewy = startviewy + dy;

                    setX(viewx);
                    setY(viewy);
                }

                // OnMove receives offsets from the press point, not absolute pointer coordinates.
                FireMove(dx, dy);

            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                FireUp();
                break;
        }
        // Returning true claims the gesture, so the move and up events keep arriving here.
        return true;
    }

    /**
     * Set on each down; the offsets of later moves are measured from these.
     */
    float startviewx;
    float startviewy;
    float startpointerx;
    float startpointery;


    public void SetMoveEventListener(MoveEventListener inputlistener)
    {
        listener = inputlistener;
    }

    private void FireMove(float dx, float dy)
    {
        if (listener != null)
        {
            listener.OnMove(dx, dy);
        }
    }

    private void FireDown()
    {
        if (listener != null)
        {
            listener.OnDown();
        }
    }
    private void FireUp()
    {
        if (listener != null)
        {
            listener.OnUp();
        }

    }


}
