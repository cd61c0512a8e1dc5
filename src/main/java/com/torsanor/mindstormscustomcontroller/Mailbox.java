/*
 * Shows the latest value of one NXT or EV3 mailbox as large text. Settingschanged picks the
 * source. For an NXT it starts a Handler loop that requests the mailbox every 100 ms and registers
 * a listener. For an EV3 it stops that loop and hands a listener to the EV3. Both listeners decode
 * the bytes by mode, store the result in text and redraw. onDetachedFromWindow stops the polling
 * loop.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Mailbox extends ControlView
{
    MailboxSettings mailboxSettings = new MailboxSettings();
    Handler mHandler;
    Paint background;
    Paint dark;
    Paint textpaint;
    /**
     * Text drawn in the box; starts as "--" until the first matching message arrives.
     */
    String text;
    /**
     * Set while the NXT polling loop is active; it stops a second loop from being started, since
     * each run reposts itself.
     */
    boolean mailboxrequestisrunning = false;

    public Mailbox(Context context)
    {
        super(context);
        // A Handler made with no arguments posts to the looper of the constructing thread, so
        // polling runs on that thread.
        mHandler = new Handler();
        background = new Paint();
        dark = new Paint();
        textpaint = new Paint();
        text = "--";
        setWillNotDraw(false);
        SetInfo(mailboxSettings.GetInfo());
        Init();
    }
    public Mailbox(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        mHandler = new Handler();
        background = new Paint();
        dark = new Paint();
        textpaint = new Paint();
        text = "--";
        setWillNotDraw(false);
        SetInfo(mailboxSettings.GetInfo());
        Init();
    }
    public void Init()
    {
        background.setColor(getResources().getColor(R.color.ColorBackground));
        dark.setColor(getResources().getColor(R.color.ColorDarkBackground));
        textpaint.setTypeface(Typeface.create("Arial",Typeface.NORMAL));
        textpaint.setColor(Color.WHITE);
        textpaint.setTextAlign(Paint.Align.CENTER);
    }
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int x = canvas.getWidth();
        int y = canvas.getHeight();

        // Border thickness is a twentieth of the shorter side; a 100 by 400 view gets 5 px
        // borders.
        int margin = Math.min(x, y) / 20;

        if (mailboxSettings.orientation == MailboxSettings.MODE_VERTICAL)
        {
            // Vertical mode sizes the text to the width and rotates the canvas 90 degrees about
            // the centre, so the text reads along the tall side.
            textpaint.setTextSize(x);
            canvas.drawRect(0, 0, x, y, background);
            canvas.rotate(90, x / 2, y / 2);
            // Baseline sits at 0.85 of a width-sized box centred on the view; for x = 100 and y =
            // 400 that is 200 - 50 + 85 = 235.
            canvas.drawText(text, x / 2, (int) (y / 2 - x / 2 + x * 0.85), textpaint);
            // Rotates back so the borders are drawn in unrotated coordinates.
            canvas.rotate(-90, x / 2, y / 2);
            canvas.drawRect(0, 0, margin, y, dark);
            canvas.drawRect(0, 0, x, margin, dark);
            canvas.drawRect(x - margin, 0, x, y, dark);
            canvas.drawRect(0, y - margin, x, y, dark);
        }
        else
        {
            textpaint.setTextSize(y);
            canvas.drawRect(0, 0, x, y, background);
            // Horizontal mode sizes the text to the height and puts the baseline at 0.85 of it.
            canvas.drawText(text, x / 2, (int) (y * 0.85), textpaint);
            canvas.drawRect(0, 0, margin, y, dark);
            canvas.drawRect(0, 0, x, margin, dark);
            canvas.drawRect(x - margin, 0, x, y, dark);
            canvas.drawRect(0, y - margin, x, y, dark);
        }
    }
    // Polls the NXT mailbox every 100 ms
    Runnable Requestsender = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                NXT nxt = ((NXT) mailboxSettings.device);
                nxt.requestmailbox(mailboxSettings.NXTmailbox);
            }
            finally
            {
                // Reposts in finally, so the loop continues even if the cast or request throws;
                // the throw itself still propagates.
                mHandler.postDelayed(Requestsender, 100);
            }
        }
    };
    NXT.MailEventListener mailEventListener = new NXT.MailEventListener()
    {
        @Override
        public void OnMail(int Mailbox, byte[] message)
        {
            try
            {
                // Messages for other mailbox numbers are ignored.
                if (Mailbox == mailboxSettings.NXTmailbox)
                {
                    if (mailboxSettings.mode == MailboxSettings.MODE_STRING)
                        text = new String(message, "UTF-8");
                    if (mailboxSettings.mode == MailboxSettings.MODE_INTEGER)
                    {
                        // Reads the first four bytes as a little-endian float; the text shows that
                        // float, such as "3.0".
                        ByteBuffer buffer = ByteBuffer.wrap(message, 0, 4).order(ByteOrder.LITTLE_ENDIAN);
                        float value = buffer.getFloat();
                        text = String.valueOf(value);
                    }
                    if (mailboxSettings.mode == MailboxSettings.MODE_BOOL)
                        text = (message[0] == 0 ? "False" : "True");
                    invalidate();
                }
            }
            catch (Exception ex)
            {
                // A decoding failure is logged and text keeps its previous value.
                Log.e("ERROR", ex.getMessage());
            }
        }
    };
    public void Settingschanged()
    {
        if (mailboxSettings.device != null)
        {
            if (mailboxSettings.device instanceof NXT && mailboxrequestisrunning == false)
            {
                mailboxrequestisrunning = true;
                // Runs the first request at once; the first repost follows 100 ms later.
                Requestsender.run();
                ((NXT) mailboxSettings.device).registerMaillistener(mailEventListener);
            }
            if (mailboxSettings.device instanceof EV3)
            {
                // Switching to an EV3 stops any NXT polling and clears the flag, so a later switch
                // back to an NXT restarts polling.
                mHandler.removeCallbacks(Requestsender);
                mailboxrequestisrunning = false;
                ((EV3) mailboxSettings.device).requestmailbox(new EV3.MailEventListener()
                {
                    @Override
                    public void OnMail(String name, byte[] message)
                    {
                        if (name.equals(mailboxSettings.EV3mailbox))
                        {
                            if (mailboxSettings.mode == MailboxSettings.MODE_STRING)
                            {
                                try
                                {
                                    text = new String(message, "UTF-8");
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                            if (mailboxSettings.mode == MailboxSettings.MODE_INTEGER)
                            {
                                ByteBuffer buffer = ByteBuffer.wrap(message, 0, 4).order(ByteOrder.LITTLE_ENDIAN);
                                float value = buffer.getFloat();
                                text = String.valueOf(value);
                            }
                            if (mailboxSettings.mode == MailboxSettings.MODE_BOOL)
                                text = (message[0] == 0 ? "False" : "True");
                            invalidate();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(Requestsender);
        // The NXT listener is only removed when the device type is NXT_2.
        if (mailboxSettings.device.type == Device.NXT_2)
            ((NXT) mailboxSettings.device).removeMaillistener(mailEventListener);
    }
    public class MailboxSettings
    {
        /**
         * These values are only compared for equality with mode and orientation.
         */
        public static final int MODE_STRING = 920;
        public static final int MODE_INTEGER = 707;
        public static final int MODE_BOOL = 655;
        public static final int MODE_HORIZONTAL = 275;
        public static final int MODE_VERTICAL = 637;

        public Device device = new Device();
        public int NXTmailbox = 1;
        public String EV3mailbox = "nameless";
        public int mode = MODE_STRING;
        public int orientation = MODE_HORIZONTAL;

        /**
         * Summary: device name, box id for EV3 or NXT, and the display mode.
         */
        public String GetInfo()
        {
            String s = "Mailbox\n";
            s += device.devicename;
            if (device instanceof EV3)
                s += "\nBox: " + EV3mailbox;
            else if (device instanceof NXT)
                s += "\nBox: " + String.valueOf(NXTmailbox);
            if (mode == MODE_STRING)
                s += "\nString";
            else if (mode == MODE_BOOL)
                s += "\nBoolean";
            else if (mode == MODE_INTEGER)
                s += "\nNumber";
            return s;
        }
    }
}
