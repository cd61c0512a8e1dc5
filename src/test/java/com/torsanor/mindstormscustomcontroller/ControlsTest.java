package com.torsanor.mindstormscustomcontroller;

import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import static com.torsanor.mindstormscustomcontroller.UserActions.addcontrol;
import static com.torsanor.mindstormscustomcontroller.UserActions.awaitframe;
import static com.torsanor.mindstormscustomcontroller.UserActions.click;
import static com.torsanor.mindstormscustomcontroller.UserActions.connected;
import static com.torsanor.mindstormscustomcontroller.UserActions.drag;
import static com.torsanor.mindstormscustomcontroller.UserActions.frame;
import static com.torsanor.mindstormscustomcontroller.UserActions.opensettings;
import static com.torsanor.mindstormscustomcontroller.UserActions.slidetoend;
import static com.torsanor.mindstormscustomcontroller.UserActions.start;
import static com.torsanor.mindstormscustomcontroller.UserActions.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/* Slider, joystick and button in use: the frames that reach the brick. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
    static void check(Settings settings, int id)
    {
        ((CompoundButton) settings.findViewById(id)).setChecked(true);
    }

    @Test
    public void aSliderSendsItsValueScaledToTheRangeToAnEv3Mailbox() throws Exception
    {
        MainActivity activity = start();
        connected(activity, "EV3", R.id.addev3);
        ControlView slider = addcontrol(activity, 0);
        Grid grid = activity.currentpage.grid;
        // two cells wide: it slides horizontally
        drag(activity, grid.console.right, grid.sizesquare / 1.5f, 0);
        Settings settings = opensettings(activity);
        ((TextView) settings.findViewById(R.id.setslimailbox)).setText("speed");
        ((TextView) settings.findViewById(R.id.setslirange)).setText("50");
        click(activity, R.id.settingsdone);
        // one cell wide and two high: it slides vertically
        Slider upright = (Slider) addcontrol(activity, 0);
        drag(activity, grid.console.down, 0, grid.sizesquare / 1.5f);
        click(activity, R.id.editbutton);

        slidetoend(activity, slider);
        // 100% of range 50 as a little-endian float
        awaitframe(shadowOf(EV3.socket).getOutputStreamSink(),
                new byte[]{0, 0, (byte) 0x81, (byte) 0x9E, 6, 's', 'p', 'e', 'e', 'd', 0, 4, 0, 0, 0, 0x48, 0x42});

        // the knob exactly on the left end is full reverse, and a redraw with no new move keeps it
        touch(slider, MotionEvent.ACTION_DOWN, 10, 10);
        touch(slider, MotionEvent.ACTION_MOVE, 10 + slider.getHeight() / 2 - slider.getWidth() / 2, 10);
        frame(activity);
        frame(activity);
        assertEquals(-100, ((Slider) slider).Percentage, 0);
        // a cancelled touch lets the knob go back to the middle (within the rounding of its halves)
        touch(slider, MotionEvent.ACTION_CANCEL, 0, 0);
        frame(activity);
        assertEquals(0, ((Slider) slider).Percentage, 2);
        // the same for the top end of the upright one
        touch(upright, MotionEvent.ACTION_DOWN, 10, 10);
        touch(upright, MotionEvent.ACTION_MOVE, 10, 10 + upright.getWidth() / 2 - upright.getHeight() / 2);
        frame(activity);
        assertEquals(-100, upright.Percentage, 0);
    }

    @Test
    public void aJoystickDrivesNxtMotorsOnOneAxisAndAMailboxOnTheOther() throws Exception
    {
        MainActivity activity = start();
        connected(activity, "NXT", R.id.addnxt);
        ControlView joystick = addcontrol(activity, 1);
        Settings settings = opensettings(activity);
        check(settings, R.id.setjoyxswitchdirect);
        check(settings, R.id.setjoyxchecka);
        click(activity, R.id.settingsdone);
        click(activity, R.id.editbutton);

        float middle = joystick.getWidth() / 2f;
        touch(joystick, MotionEvent.ACTION_DOWN, middle, middle);
        touch(joystick, MotionEvent.ACTION_MOVE, middle + 100, middle);
        frame(activity);
        InputStream sink = shadowOf(NXT.socket).getOutputStreamSink();
        // full right: motor A at 100; vertical in the dead zone: 0.0 to box 1, sent as box 0
        awaitframe(sink, new byte[]{(byte) 0x80, 0x04, 0, 100, 0x03, 0x01, 0x00, 0x20, 0, 0, 0, 0},
                new byte[]{(byte) 0x80, 0x09, 0, 5, 0, 0, 0, 0, 0});

        // the stick exactly on the left end is full left, and a redraw with no new move keeps it
        Joystick stick = (Joystick) joystick;
        touch(stick, MotionEvent.ACTION_DOWN, 10, 10);
        touch(stick, MotionEvent.ACTION_MOVE, 10 + stick.getWidth() / 6 - stick.getWidth() / 2, 10);
        frame(activity);
        frame(activity);
        assertEquals(-100, stick.XPerc, 0);
        // a cancelled touch lets the stick go, and the motor stops
        touch(stick, MotionEvent.ACTION_CANCEL, 0, 0);
        frame(activity);
        assertEquals(0, stick.XPerc, 0);
        awaitframe(sink, new byte[]{(byte) 0x80, 0x04, 0, 0, 0x03, 0x01, 0x00, 0x20, 0, 0, 0, 0});
    }

    @Test
    public void aButtonRunsEv3PortsWhilePressed() throws Exception
    {
        MainActivity activity = start();
        connected(activity, "EV3", R.id.addev3);
        ControlView button = addcontrol(activity, 2);
        Settings settings = opensettings(activity);
        check(settings, R.id.setbutswitchdirect);
        check(settings, R.id.setbutchecka);
        check(settings, R.id.setbutcheckc);
        ((TextView) settings.findViewById(R.id.setbutpower)).setText("80");
        click(activity, R.id.settingsdone);
        click(activity, R.id.editbutton);

        InputStream sink = shadowOf(EV3.socket).getOutputStreamSink();
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        awaitframe(sink, new byte[]{0, 0, (byte) 0x80, 0, 0, (byte) 0xA4, 0, 5, (byte) 0x81, 80, (byte) 0xA6, 0, 5});
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        awaitframe(sink, new byte[]{0, 0, (byte) 0x80, 0, 0, (byte) 0xA4, 0, 5, (byte) 0x81, 0, (byte) 0xA6, 0, 5});
        // a cancelled press stops the motors too
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_CANCEL, 5, 5);
        awaitframe(sink, new byte[]{0, 0, (byte) 0x80, 0, 0, (byte) 0xA4, 0, 5, (byte) 0x81, 0, (byte) 0xA6, 0, 5});
    }

    @Test
    public void textMailAndTheRunCommandsGoOutAsTheBricksReadThem() throws Exception
    {
        MainActivity activity = start();
        EV3 ev3 = (EV3) connected(activity, "EV3", R.id.addev3);
        NXT nxt = (NXT) connected(activity, "NXT", R.id.addnxt);
        ev3.Mail("abc", "hi", true);
        ev3.Run(null);
        nxt.Run();
        // one length prefix each, the writer's own
        awaitframe(shadowOf(EV3.socket).getOutputStreamSink(),
                new byte[]{0, 0, (byte) 0x81, (byte) 0x9E, 4, 'a', 'b', 'c', 0, 3, 0, 'h', 'i', 0},
                new byte[]{0, 0, (byte) 128, 0, 32, (byte) 0xc0, 8, 1, (byte) 0x80, 0x2e, 0x2e, 0x2f, 0x70, 0x72, 0x6a, 0x73, 0x2f, 0x68, 0x6f, 0x6f, 0x2f, 0x68, 0x6f, 0x6f, 0x2e, 0x72, 0x62, 0x66, 0, 64, 68, 3, 1, 64, 68, 0},
                new byte[]{(byte) 0x80, 0x00, 0x68, 0x6F, 0x6F, 0x2E, 0x72, 0x78, 0x65, 0x00});
    }
}
