package com.torsanor.mindstormscustomcontroller;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.torsanor.mindstormscustomcontroller.UserActions.addcontrol;
import static com.torsanor.mindstormscustomcontroller.UserActions.awaitframe;
import static com.torsanor.mindstormscustomcontroller.UserActions.click;
import static com.torsanor.mindstormscustomcontroller.UserActions.connected;
import static com.torsanor.mindstormscustomcontroller.UserActions.frame;
import static com.torsanor.mindstormscustomcontroller.UserActions.opensettings;
import static com.torsanor.mindstormscustomcontroller.UserActions.reply;
import static com.torsanor.mindstormscustomcontroller.UserActions.start;
import static com.torsanor.mindstormscustomcontroller.UserActions.waitfor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/* A colour sensor on an EV3 or an NXT: what it asks and what it draws. In a class (a JVM) of its
* own: EV3s share one static socket, and the reader of an EV3 left by an earlier test would take the
* replies. */
@RunWith(RobolectricTestRunner.class)
public class ColorsensorTest
{
    @Test
    public void aColorsensorAsksThePortTypeThenDrawsTheRgbReading() throws Exception
    {
        MainActivity activity = start();
        connected(activity, "EV3", R.id.addev3);
        final Colorsensor colorsensor = (Colorsensor) addcontrol(activity, 3);
        // the EV3 and RGB mode on port 1 are what a new colour sensor takes
        opensettings(activity);
        click(activity, R.id.settingsdone);
        InputStream sink = shadowOf(EV3.socket).getOutputStreamSink();
        OutputStream feeder = shadowOf(EV3.socket).getInputStreamFeeder();

        // every 100 ms a request; the eleventh asks for the type of the device on port 1
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        awaitframe(sink, new byte[]{6, 0, 0, 8, 0, (byte) 0x99, 5, 0, 0, 96, 100});
        reply(feeder, (byte) 6, (byte) 0, (byte) 2, (byte) 29);
        waitfor(activity, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return ((EV3) colorsensor.colorsensorSettings.device).deviceports[0] == 29;
            }
        });

        // an EV3 colour sensor: three SI values in RGB mode
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        awaitframe(sink, new byte[]{2, 0, 0, 12, 0, (byte) 0x99, 29, 0, 0, 29, 4, 3, 96, 0x64, 104});
        reply(feeder, ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 2).put((byte) 0).put((byte) 2).putFloat(410).putFloat(60).putFloat(0).array());
        waitfor(activity, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return colorsensor.colorRed == 255;
            }
        });
        frame(activity);
        assertEquals(Color.rgb(255, 127, 0), colorsensor.sensorcolor.getColor());
    }

    @Test
    public void aColorsensorOnAnNxtShowsTheLevelThatItReads() throws Exception
    {
        MainActivity activity = start();
        NXT nxt = (NXT) connected(activity, "NXT", R.id.addnxt);
        final Colorsensor colorsensor = (Colorsensor) addcontrol(activity, 3);
        colorsensor.colorsensorSettings.device = nxt;
        colorsensor.colorsensorSettings.mode = Colorsensor.ColorsensorSettings.MODE_AMBIENT;

        // no light to switch on in ambient mode: only the request for the values of port 1
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        awaitframe(shadowOf(NXT.socket).getOutputStreamSink(), new byte[]{0x00, 0x07, 0});
        // the reply: port 1, normalized value 1023 of 1023
        reply(shadowOf(NXT.socket).getInputStreamFeeder(), (byte) 0x02, (byte) 0x07, (byte) 0, (byte) 0, (byte) 1, (byte) 0,
                (byte) 6, (byte) 0, (byte) 0, (byte) 0, (byte) 0xFF, (byte) 0x03, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        waitfor(activity, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return colorsensor.colorRed == 100;
            }
        });
    }
}
