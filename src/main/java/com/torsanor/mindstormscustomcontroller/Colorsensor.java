/*
 * Shows a live reading from a colour sensor on an EV3 or NXT brick as a drawn circle. Init starts
 * Requestsender, which asks the device in colorsensorSettings for a reading and then reschedules
 * itself on mHandler every 100 ms. Each reply's callback stores three floats in colorRed,
 * colorGreen and colorBlue and posts invalidate to the main looper. onDraw turns those floats into
 * a filled colour in RGB mode, or into a circle whose size follows colorRed in reflected and
 * ambient modes. onDetachedFromWindow removes the pending callback, which ends the polling loop.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

public class Colorsensor extends ControlView
{
    Paint background = new Paint();
    Paint sensorcolor = new Paint();

    /**
     * These hold the last values delivered by a sensor callback and stay 0 until the first reply
     * arrives; the reflected and ambient modes read only colorRed.
     */
    float colorRed;
    float colorGreen;
    float colorBlue;

    public Colorsensor(Context context)
    {
        super(context);
        setWillNotDraw(false);
        // colorsensorSettings is a field initialiser, so it already exists here even though it is
        // declared further down; the same holds in the other constructor.
        SetInfo(colorsensorSettings.GetInfo());
        Init();
    }

    public Colorsensor(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        setWillNotDraw(false);
        SetInfo(colorsensorSettings.GetInfo());
        Init();
    }

    public class ColorsensorSettings {
        /**
         * These are arbitrary distinct tags, and only equality against mode matters, so a mode
         * matching none of them gets no mode line in GetInfo and no circle in onDraw.
         */
        public static final int MODE_RGB = 341;
        public static final int MODE_AMBIENT = 351;
        public static final int MODE_REFLECT = 678;

        public Device device = new Device();
        public int port = 0;
        public int mode = MODE_RGB;

        public String GetInfo()
        {
            String info = "Colorsensor (EV3 Only)";
            info = info + "\n" + device.devicename;
            // port is zero-based internally and shown one-based, so port 0 is displayed as "Port:
            // 1".
            info = info + "\nPort: " + String.valueOf(port + 1);

            if(mode == MODE_RGB)
                info = info + "\nMode: RGB";
            if(mode == MODE_AMBIENT)
                info = info + "\nMode: Ambient";
            if(mode == MODE_REFLECT)
                info = info + "\nMode: Reflected";
            return info;
        }
    }
    //this handler reposts a delay of 100 milliseconds into the queue.
    Handler mHandler = new Handler();
    ColorsensorSettings colorsensorSettings = new ColorsensorSettings();
    //This is the background worker responsible for requesting stuff.
    Runnable Requestsender = new Runnable()
    {
        @Override
        public void run()
        {
            // The reschedule sits in finally so that an exception thrown by a request call still
            // leaves the next poll queued.
            try
            {
                //request the colour values
                if(colorsensorSettings.device instanceof EV3)
                {
                    EV3 ev3 = (EV3) colorsensorSettings.device;
                    ev3.requestcolorsensor(colorsensorSettings.port, colorsensorSettings.mode, new EV3.ColorsensorEventListener() {
                        @Override
                        public void OnUpdate(float red, float green, float blue)
                        {
                            colorRed = red;
                            colorGreen = green;
                            colorBlue = blue;
                            // Posting to the main looper makes invalidate run on the UI thread,
                            // whichever thread delivers the reading.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    invalidate();
                                }
                            });
                        }
                    });
                }
                if(colorsensorSettings.device instanceof NXT)
                {
                    NXT nxt = (NXT)colorsensorSettings.device;
                    nxt.requestcolorsensor(colorsensorSettings.port, colorsensorSettings.mode, new NXT.ColorsensorEventListener() {
                        @Override
                        public void OnUpdate(float red, float green, float blue)
                        {
                            colorRed = red;
                            colorGreen = green;
                            colorBlue = blue;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    invalidate();
                                }
                            });
                        }
                    });
                }
            } finally
            {
                //100 milliseconds timeout
                mHandler.postDelayed(Requestsender,100);
            }
        }
    };

    public void Init()
    {
        background.setColor(getResources().getColor(R.color.ColorInbetweenBackground));
        startRepeatingTask();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        //Get the width and height of current block
        int x = canvas.getWidth();
        int y = canvas.getHeight();

        if(colorsensorSettings.mode == ColorsensorSettings.MODE_RGB)
        {
            int red = (int)colorRed;
            int green = (int)colorGreen;
            int blue = (int)colorBlue;
            sensorcolor.setARGB(255,red,green,blue);
            // Both circles are sized from the width alone; with x = 200 the margin is 20, the
            // backing circle has radius 100 and the colour circle radius 80.
            int margin = x / 10;
            canvas.drawCircle(x / 2,y / 2, x / 2, background);
            canvas.drawCircle(x / 2,y / 2, (x/2 - margin), sensorcolor);
        }
        if(colorsensorSettings.mode == ColorsensorSettings.MODE_REFLECT)
        {
            sensorcolor.setARGB(255,255,50,50);
            int margin = x / 10;
            canvas.drawCircle(x / 2,y / 2, x / 2, background);
            // The square root enlarges low readings: colorRed 25 gives perc 0.5, so with x = 200
            // the inner radius is 80 * 0.5 = 40, while 100 fills the full 80.
            float perc = (float)Math.sqrt(colorRed/100f);
            canvas.drawCircle(x / 2,y / 2, ((x/2 - margin) * perc), sensorcolor);
        }
        if(colorsensorSettings.mode == ColorsensorSettings.MODE_AMBIENT)
        {
            sensorcolor.setARGB(255,0,0,255);
            int margin = x / 10;
            canvas.drawCircle(x / 2,y / 2, x / 2, background);
            float perc = (float)Math.sqrt(colorRed/100f);
            canvas.drawCircle(x / 2,y / 2, ((x/2 - margin) * perc), sensorcolor);
        }
    }

    //start handler
    void startRepeatingTask()
    {
        // Runs the first poll synchronously on the calling thread; every later poll comes from the
        // postDelayed in its finally block.
        Requestsender.run();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending Requestsender stops the loop, because each run only schedules the
        // next one.
        mHandler.removeCallbacks(Requestsender);
    }
}
