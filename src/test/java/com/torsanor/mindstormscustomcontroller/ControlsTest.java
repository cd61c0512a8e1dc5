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
        click(activity, R.id.editbutton);

        slidetoend(activity, slider);
        // 100% of range 50 as a little-endian float
        awaitframe(shadowOf(EV3.socket).getOutputStreamSink(),
                new byte[]{0, 0, (byte) 0x81, (byte) 0x9E, 6, 's', 'p', 'e', 'e', 'd', 0, 4, 0, 0, 0, 0x48, 0x42});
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
    }
}
