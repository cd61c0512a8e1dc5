package com.torsanor.mindstormscustomcontroller;

import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.concurrent.Callable;

import static com.torsanor.mindstormscustomcontroller.UserActions.addcontrol;
import static com.torsanor.mindstormscustomcontroller.UserActions.awaitframe;
import static com.torsanor.mindstormscustomcontroller.UserActions.click;
import static com.torsanor.mindstormscustomcontroller.UserActions.connected;
import static com.torsanor.mindstormscustomcontroller.UserActions.opensettings;
import static com.torsanor.mindstormscustomcontroller.UserActions.readframe;
import static com.torsanor.mindstormscustomcontroller.UserActions.replyinparts;
import static com.torsanor.mindstormscustomcontroller.UserActions.start;
import static com.torsanor.mindstormscustomcontroller.UserActions.waitfor;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

/* Mailbox displays: what an NXT box holds and what an EV3 sends. One EV3 in this JVM, as in
* ColorsensorTest; Robolectric hands every Bluetooth device one socket within a test, so each test
* connects one brick. */
@RunWith(RobolectricTestRunner.class)
public class MailboxDisplayTest
{
    @Test
    public void aMailboxShowsWhatItsNxtBoxHoldsByPolling() throws Exception
    {
        MainActivity activity = start();
        connected(activity, "NXT", R.id.addnxt);
        final Mailbox nxtbox = (Mailbox) addcontrol(activity, 4);
        opensettings(activity);
        click(activity, R.id.settingsdone);
        InputStream sink = shadowOf(NXT.socket).getOutputStreamSink();
        assertArrayEquals(new byte[]{(byte) 0x80, 0x03, 0x0B, 0x02, (byte) 0xF4, 0x01}, readframe(sink));
        // polled: read box 1 (0 on the brick)
        awaitframe(sink, new byte[]{0x00, 0x13, 10, 0, 1});
        // the reply comes in two pieces
        replyinparts(shadowOf(NXT.socket).getInputStreamFeeder(), 4, (byte) 0x02, (byte) 0x13, (byte) 0, (byte) 0, (byte) 3, (byte) 'h', (byte) 'i', (byte) 0);
        waitfor(activity, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return nxtbox.text.equals("hi");
            }
        });
        // the stream ends: the NXT is disconnected
        shadowOf(NXT.socket).getInputStreamFeeder().close();
        waitfor(activity, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return !NXT.socket.isConnected();
            }
        });
    }

    @Test
    public void aMailboxShowsTheLogicMailThatItsEv3Sends() throws Exception
    {
        MainActivity activity = start();
        connected(activity, "EV3", R.id.addev3);
        final Mailbox ev3box = (Mailbox) addcontrol(activity, 4);
        Settings settings = opensettings(activity);
        ((TextView) settings.findViewById(R.id.setmaimailbox)).setText("led");
        ((CompoundButton) settings.findViewById(R.id.setmaibool)).setChecked(true);
        click(activity, R.id.settingsdone);
        // mail from the EV3 to box "led": logic value 1, in two pieces
        replyinparts(shadowOf(EV3.socket).getInputStreamFeeder(), 5,
                (byte) 1, (byte) 0, (byte) 0x81, (byte) 0x9E, (byte) 4, (byte) 'l', (byte) 'e', (byte) 'd', (byte) 0, (byte) 1, (byte) 0, (byte) 1);
        waitfor(activity, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return ev3box.text.equals("True");
            }
        });
        // the stream ends: the EV3 is disconnected
        shadowOf(EV3.socket).getInputStreamFeeder().close();
        waitfor(activity, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return !EV3.isConnected();
            }
        });
    }
}
