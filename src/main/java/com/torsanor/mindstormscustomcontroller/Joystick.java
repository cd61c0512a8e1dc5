/*
 * Shows an on-screen joystick and turns the finger's drag into two values, X and Y, each from -100
 * to 100, and sends them to the devices set up for each axis. onTouchEvent only records where the
 * tracked finger started and where it is now, then asks for a redraw. onDraw does the real work:
 * it converts the drag into knob position and percentages, draws, and calls FireEvent. FireEvent
 * sends each axis to an EV3 or NXT, either as a mailbox value or as direct motor speed, and then
 * notifies the listener. JoystickSettings holds the per-axis targets and builds the text summary.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class Joystick extends ControlView
{
    /**
     * Each joystick owns its settings; the defaults use plain Device objects, which match neither
     * the EV3 nor the NXT checks in FireEvent.
     */
    JoystickSettings joystickSettings = new JoystickSettings();
    Paint Background;
    Paint Stick;
    Paint button;
    public long Lastevent;
    /**
     * Latest position of the tracked pointer, in view coordinates.
     */
    float px, py;
    boolean down;
    /**
     * Where the tracked pointer went down; onDraw measures the drag from here, not from the view
     * centre.
     */
    float startx, starty;
    /**
     * Last computed outputs, each in -100..100 after clamping and dead zone.
     */
    float XPerc, YPerc;
    /**
     * Pointer id of the finger that controls the stick; moves of any other pointer are skipped.
     */
    int joystickID;
    JoystickEventListener listener;

    public Joystick(Context context)
    {
        super(context);
        // Clears the will-not-draw flag so onDraw runs; FireEvent is only reached from onDraw, so
        // without this no commands would be sent.
        setWillNotDraw(false);
        // At construction the summary reflects the default settings.
        SetInfo(joystickSettings.GetInfo());
        Init();
    }
    public Joystick(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        setWillNotDraw(false);
        SetInfo(joystickSettings.GetInfo());
        Init();
    }
    public void Init()
    {
        button = new Paint();
        button.setColor(getResources().getColor(R.color.ColorPrimary));
        Background = new Paint();
        Background.setColor(getResources().getColor(R.color.ColorInbetweenBackground));
        Stick = new Paint();
        Stick.setColor(getResources().getColor(R.color.ColorDarkBackground));
    }
    /**
     * Only one pointer is tracked: each new down takes over, and moves of other pointers are
     * skipped. Any up, including another finger's pointer up, or a cancel releases the stick.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        int Pindex, Pid;
        Pindex = motionEvent.getActionIndex();
        Pid = motionEvent.getPointerId(Pindex);
        int maskedaction = motionEvent.getActionMasked();
        switch (maskedaction)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                down = true;
                py = motionEvent.getY(Pindex);
                px = motionEvent.getX(Pindex);
                startx = px;
                starty = py;
                joystickID = Pid;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                down = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int Pcount = motionEvent.getPointerCount();
                for (int i = 0; i < Pcount; i++)
                {
                    Pindex = i;
                    Pid = motionEvent.getPointerId(Pindex);
                    if (joystickID == Pid)
                    {
                        py = motionEvent.getY(Pindex);
                        px = motionEvent.getX(Pindex);
                    }
                }
                break;
        }
        // Every touch event triggers a redraw, and each redraw recomputes the percentages and
        // sends them.
        invalidate();
        return true;
    }

    public void onDraw(Canvas canvas)
    {
        int X = getMeasuredWidth();
        int Y = getMeasuredHeight();
        // Turns the touch into an offset from the view centre: a finger still at its start point
        // puts the knob at the centre. The touch itself is kept, so each redraw gives the same knob.
        float py = this.py - starty + Y / 2;
        float px = this.px - startx + X / 2;
        float Doodpunt = 0.2f;

        // Four corner circles of radius X/6 plus two overlapping rectangles form a rounded square.
        // The radius uses X even for the vertical offsets, which relies on onMeasure keeping the
        // view square.
        canvas.drawCircle(X / 6, Y / 6, X / 3 / 2, Background);
        canvas.drawCircle(X - X / 6, Y / 6, X / 3 / 2, Background);
        canvas.drawCircle(X - X / 6, Y - Y / 6, X / 3 / 2, Background);
        canvas.drawCircle(X / 6, Y - Y / 6, X / 3 / 2, Background);
        canvas.drawRect(X / 6, 0, X - X / 6, Y, Background);
        canvas.drawRect(0, Y / 6, X, Y - Y / 6, Background);

        // When released, the knob snaps to the centre, so the next FireEvent sends 0 on both axes.
        if (down == false)
        {
            py = Y / 2;
            px = X / 2;
        }
        // Clamps the knob to the band from Y/6 to Y - Y/6 and saturates the output; for Y = 600,
        // any py below 100 gives -100 and keeps the knob at 100.
        if (py < Y / 6)
        {
            YPerc = -100;
            py = Y / 6;
        } else if (py >= (Y / 6) & py < Y - (Y / 6))
        {
            // Maps the band linearly to -100..100 before the dead zone. For Y = 600, py = 400
            // gives (300 / 400) * 200 - 100 = 50, which becomes 37.5 after a 0.2 dead zone.
            // Dragging down gives positive Y.
            YPerc = doodpuntberekenen(((py - (Y / 6)) / (Y - (Y / 3))) * 200 - 100, Doodpunt);
        } else
        {
            YPerc = 100;
            py = Y - Y / 6;
        }
        if (px < X / 6)
        {
            XPerc = -100;
            px = X / 6;
        } else if (px >= (X / 6) & px < X - (X / 6))
        {
            XPerc = doodpuntberekenen(((px - (X / 6)) / (X - (X / 3))) * 200 - 100, Doodpunt);
        } else
        {
            XPerc = 100;
            px = X - X / 6;
        }

        canvas.save();
        // atan2 with dx first measures the angle from straight down. Rotating the canvas by its
        // negative turns a bar drawn downward toward the knob; a knob to the right gives 90
        // degrees, so the canvas is rotated by -90.
        canvas.rotate((float) - Math.toDegrees(Math.atan2(px - X / 2, py - Y / 2)), X / 2, Y / 2);
        // Bar of width X/6 running from the centre down by the knob's distance from the centre, so
        // after rotation it reaches the knob.
        canvas.drawRect(X / 2 - X / 12, Y / 2 + (int) Math.sqrt((px - X / 2) * (px - X / 2) + (py - Y / 2) * (py - Y / 2)), X / 2 + X / 12, Y / 2, Stick);
        canvas.restore();

        canvas.drawCircle(X / 2, Y / 2, X / 12, Stick);
        // Knob radius is 0.8 of the corner radius X/6.
        canvas.drawCircle(px, py, (float)(X / 3 / 2 * 0.8), button);

        // Sent on every redraw, including redraws not caused by touch, so the same values may be
        // sent repeatedly.
        FireEvent(XPerc, YPerc);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square of the smaller side; for example, 800 by 600 measures as 600 by 600.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width > height)
            width = height;
        else
            height = width;
        setMeasuredDimension(width, height);
    }
    // Applies a dead zone around the centre and rescales the rest back to -100..100
    private static float doodpuntberekenen(float x, float doodpunt)
    {
        int sign;
        if (x >= 0)
            sign = 1;
        else
            sign = -1;
        // Values within doodpunt * 100 of zero become 0, and the rest is stretched so that 100
        // still maps to 100. With 0.2: 10 gives 0, 60 gives (60 - 20) / 0.8 = 50, -60 gives -50,
        // and 100 gives 100.
        if (Math.abs(x) - doodpunt * 100 >= 0)
            return (Math.abs(x) - doodpunt * 100) * sign / (1 - doodpunt);
        else
            return 0;
    }
    public void SetJoystickListener(JoystickEventListener inputlistener)
    {
        listener = inputlistener;
    }
    /**
     * Does nothing while editmode is true. Each axis is handled on its own, so X and Y may drive
     * the same or different devices.
     */
    private void FireEvent(float x, float y)
    {
        if (!editmode)
        {
            if (joystickSettings.Xdevice instanceof EV3)
            {
                EV3 ev3 = ((EV3) joystickSettings.Xdevice);
                if (joystickSettings.Xmailbox)
                    ev3.Mail(joystickSettings.XEV3mailbox, x / 100.0f * joystickSettings.Xrange, false);
                else
                    ev3.MotorSpeed(joystickSettings.Xports, joystickSettings.Xdirection ? (Math.round(x) * -1) : Math.round(x));
            }
            if (joystickSettings.Xdevice instanceof NXT)
            {
                NXT nxt = ((NXT) joystickSettings.Xdevice);
                if (joystickSettings.Xmailbox)
                    nxt.Mail(joystickSettings.XNXTmailbox, x / 100.0f * joystickSettings.Xrange, false);
                else
                {
                    // For the NXT, mask bits 1, 2 and 4 select motors 0, 1 and 2, and each
                    // selected motor gets the same speed.
                    if ((joystickSettings.Xports & 1) == 1)
                        nxt.MotorSpeed(0, joystickSettings.Xdirection ? (Math.round(x) * -1) : Math.round(x));
                    if ((joystickSettings.Xports & 2) == 2)
                        nxt.MotorSpeed(1, joystickSettings.Xdirection ? (Math.round(x) * -1) : Math.round(x));
                    if ((joystickSettings.Xports & 4) == 4)
                        nxt.MotorSpeed(2, joystickSettings.Xdirection ? (Math.round(x) * -1) : Math.round(x));
                }
            }
            if (joystickSettings.Ydevice instanceof EV3)
            {
                EV3 ev3 = ((EV3) joystickSettings.Ydevice);
                if (joystickSettings.Ymailbox)
                    ev3.Mail(joystickSettings.YEV3mailbox, y / 100.0f * joystickSettings.Yrange, false);
                else
                    ev3.MotorSpeed(joystickSettings.Yports, joystickSettings.Ydirection ? (Math.round(y) * -1) : Math.round(y));
            }
            if (joystickSettings.Ydevice instanceof NXT)
            {
                NXT nxt = ((NXT) joystickSettings.Ydevice);
                if (joystickSettings.Ymailbox)
                    nxt.Mail(joystickSettings.YNXTmailbox, y / 100.0f * joystickSettings.Yrange, false);
                else
                {
                    if ((joystickSettings.Yports & 1) == 1)
                        nxt.MotorSpeed(0, joystickSettings.Ydirection ? (Math.round(y) * -1) : Math.round(y));
                    if ((joystickSettings.Yports & 2) == 2)
                        nxt.MotorSpeed(1, joystickSettings.Ydirection ? (Math.round(y) * -1) : Math.round(y));
                    if ((joystickSettings.Yports & 4) == 4)
                        nxt.MotorSpeed(2, joystickSettings.Ydirection ? (Math.round(y) * -1) : Math.round(y));
                }
            }
            // The listener is told after the devices, and only outside edit mode.
            if (listener != null)
                listener.OnChange(x, y);
        }
    }
    public interface JoystickEventListener
    {
        void OnChange(float X, float Y);
    }
    public class JoystickSettings
    {
        public int Xrange = 100;
        public Device Xdevice = new Device();
        public int XNXTmailbox = 0;
        public String XEV3mailbox = "nameless";
        public boolean Xmailbox = true;
        public int Xports = 0;
        public boolean Xdirection = false;
        public int Yrange = 100;
        public Device Ydevice = new Device();
        public int YNXTmailbox = 1;
        public String YEV3mailbox = "nameless";
        public boolean Ymailbox = true;
        public int Yports = 0;
        public boolean Ydirection = false;

        /**
         * Builds a multi-line summary per axis: the device name, then either mailbox id and range
         * or the direct ports and an inverted flag.
         */
        public String GetInfo()
        {
            String s = "Joystick\n";
            s += "Horizontal: \n";
            s += Xdevice.devicename;
            if (Xmailbox)
            {
                s += "\nMailbox";
                if (Xdevice instanceof EV3)
                    s += "\nBox: " + XEV3mailbox;
                else if (Xdevice instanceof NXT)
                    s += "\nBox: " + String.valueOf(XNXTmailbox);
                s += "\nRange: " + Xrange;
            }
            else
            {
                s += "\nDirect";
                s += "\nPorts: ";
                // Port mask bits 1, 2, 4 and 8 print as A, B, C and D; for example, mask 5 prints
                // "AC".
                if ((Xports & 1) == 1)
                    s += "A";
                if ((Xports & 2) == 2)
                    s += "B";
                if ((Xports & 4) == 4)
                    s += "C";
                if ((Xports & 8) == 8)
                    s += "D";
                if(Xdirection)
                    s += "\nInverted";
            }
            s += "\nVertical: \n";
            s += Ydevice.devicename;
            if (Ymailbox)
            {
                s += "\nMailbox";
                if (Ydevice instanceof EV3)
                    s += "\nBox: " + YEV3mailbox;
                else if (Ydevice instanceof NXT)
                    s += "\nBox: " + String.valueOf(YNXTmailbox);
                s += "\nRange: " + Yrange;
            }
            else
            {
                s += "\nDirect";
                s += "\nPorts: ";
                if ((Yports & 1) == 1)
                    s += "A";
                if ((Yports & 2) == 2)
                    s += "B";
                if ((Yports & 4) == 4)
                    s += "C";
                if ((Yports & 8) == 8)
                    s += "D";
                if(Ydirection)
                    s += "\nInverted";
            }
            return s;
        }
    }
}
