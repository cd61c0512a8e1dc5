/*
 * Builds a layout over two pages with two devices, pauses the activity so that it saves, then
 * starts a new activity and checks what comes back. It checks the devices, each control's position
 * and each control's settings. Device references must point to the restored device objects, as the
 * assertSame checks show. Settings are set by assigning fields directly, not through the panel. At
 * the end it connects the restored EV3 through Robolectric's shadow Bluetooth and reads what the
 * restored slider writes to the socket.
 */
package com.torsanor.mindstormscustomcontroller;

import android.graphics.Rect;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.torsanor.mindstormscustomcontroller.UserActions.addcontrol;
import static com.torsanor.mindstormscustomcontroller.UserActions.adddevice;
import static com.torsanor.mindstormscustomcontroller.UserActions.awaitframe;
import static com.torsanor.mindstormscustomcontroller.UserActions.bond;
import static com.torsanor.mindstormscustomcontroller.UserActions.click;
import static com.torsanor.mindstormscustomcontroller.UserActions.connectswitch;
import static com.torsanor.mindstormscustomcontroller.UserActions.drag;
import static com.torsanor.mindstormscustomcontroller.UserActions.frame;
import static com.torsanor.mindstormscustomcontroller.UserActions.slidetoend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* Devices, pages and controls written on pause and read back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class SaveRestoreTest
{
    @Test
    public void theLayoutComesBackAtTheNextStart() throws Exception
    {
        // Only a brick named EV3 is bonded, and only the EV3 row is connected later; the NXT is
        // added but never connected.
        bond("EV3");
        // The ActivityController is kept, not just the activity, so the test can pause this first
        // instance later.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        frame(activity);
        adddevice(activity, "EV3", R.id.addev3);
        adddevice(activity, "NXT", R.id.addnxt);
        // This second click on the devices button closes the panel that adddevice opened.
        click(activity, R.id.devicesbutton);
        // Devices are listed in the order they were added: EV3 at 0, NXT at 1.
        Device ev3 = activity.devices.get(0), nxt = activity.devices.get(1);

        Slider slider = (Slider) addcontrol(activity, 0);
        // A one-cell drag on the console's right handle widens the slider to columns 0 and 1,
        // which is why it reads back as (0,0,1,0).
        drag(activity, activity.currentpage.grid.console.right, activity.currentpage.grid.sizesquare / 1.5f, 0);
        slider.sliderSettings.device = ev3;
        slider.sliderSettings.EV3mailbox = "speed";
        slider.sliderSettings.range = 50;
        // With columns 0 and 1 taken, the joystick lands in column 2 and the button after it in
        // column 3.
        Joystick joystick = (Joystick) addcontrol(activity, 1);
        joystick.joystickSettings.Xdevice = nxt;
        joystick.joystickSettings.Xmailbox = false;
        joystick.joystickSettings.Xports = 5;
        joystick.joystickSettings.Ydevice = ev3;
        joystick.joystickSettings.YEV3mailbox = "turn";
        joystick.joystickSettings.Yrange = 30;
        Button button = (Button) addcontrol(activity, 2);
        button.buttonSettings.device = nxt;
        button.buttonSettings.mailbox = false;
        button.buttonSettings.ports = 2;
        button.buttonSettings.power = 70;
        button.buttonSettings.direction = true;
        button.buttonSettings.toggle = true;
        Colorsensor colorsensor = (Colorsensor) addcontrol(activity, 3);
        colorsensor.colorsensorSettings.device = ev3;
        colorsensor.colorsensorSettings.port = 2;
        colorsensor.colorsensorSettings.mode = Colorsensor.ColorsensorSettings.MODE_AMBIENT;
        // Switching to the second page makes the mailbox that page's first control, at (0,0).
        activity.pages.get(1).TabButton.performClick();
        frame(activity);
        Mailbox mailbox = (Mailbox) addcontrol(activity, 4);
        mailbox.mailboxSettings.device = nxt;
        mailbox.mailboxSettings.NXTmailbox = 4;
        mailbox.mailboxSettings.mode = Mailbox.MailboxSettings.MODE_BOOL;
        mailbox.mailboxSettings.orientation = Mailbox.MailboxSettings.MODE_VERTICAL;
        // Pausing writes the state; the next activity reads it back during its own setup.
        first.pause();

        // This is a separate activity instance, so it is linked to the first only through the
        // saved state.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame(next);
        assertEquals(2, next.devices.size());
        EV3 ev3back = (EV3) next.devices.get(0);
        // The saved kind of each device decides its restored class; a wrong kind fails the cast.
        NXT nxtback = (NXT) next.devices.get(1);
        assertEquals("EV3", ev3back.devicename);
        assertEquals("NXT", nxtback.devicename);

        List<ControlView> page1 = next.pages.get(0).grid.Viewslist;
        assertEquals(4, page1.size());
        Slider s = (Slider) page1.get(0);
        assertEquals(new Rect(0, 0, 1, 0), s.position);
        assertSame(ev3back, s.sliderSettings.device);
        assertEquals("speed", s.sliderSettings.EV3mailbox);
        assertEquals(50, s.sliderSettings.range);
        // The mailbox flag was never set in the first run and still reads back as true.
        assertTrue(s.sliderSettings.mailbox);
        // The width is allowed one pixel of slack, because it is derived from sizesquare in float.
        assertEquals(2 * next.pages.get(0).grid.sizesquare, s.getWidth(), 1);

        Joystick j = (Joystick) page1.get(1);
        assertEquals(new Rect(2, 0, 2, 0), j.position);
        assertSame(nxtback, j.joystickSettings.Xdevice);
        assertFalse(j.joystickSettings.Xmailbox);
        assertEquals(5, j.joystickSettings.Xports);
        assertSame(ev3back, j.joystickSettings.Ydevice);
        assertEquals("turn", j.joystickSettings.YEV3mailbox);
        assertEquals(30, j.joystickSettings.Yrange);

        Button b = (Button) page1.get(2);
        assertEquals(new Rect(3, 0, 3, 0), b.position);
        assertSame(nxtback, b.buttonSettings.device);
        assertFalse(b.buttonSettings.mailbox);
        assertEquals(2, b.buttonSettings.ports);
        assertEquals(70, b.buttonSettings.power);
        assertTrue(b.buttonSettings.direction);
        assertTrue(b.buttonSettings.toggle);

        Colorsensor c = (Colorsensor) page1.get(3);
        assertSame(ev3back, c.colorsensorSettings.device);
        assertEquals(2, c.colorsensorSettings.port);
        assertEquals(Colorsensor.ColorsensorSettings.MODE_AMBIENT, c.colorsensorSettings.mode);

        Mailbox m = (Mailbox) next.pages.get(1).grid.Viewslist.get(0);
        assertEquals(new Rect(0, 0, 0, 0), m.position);
        assertSame(nxtback, m.mailboxSettings.device);
        assertEquals(4, m.mailboxSettings.NXTmailbox);
        assertEquals(Mailbox.MailboxSettings.MODE_BOOL, m.mailboxSettings.mode);
        assertEquals(Mailbox.MailboxSettings.MODE_VERTICAL, m.mailboxSettings.orientation);
        // it listens again: it polls its NXT box
        assertTrue(m.mailboxrequestisrunning);
        // The third page got no controls and restores none.
        assertTrue(next.pages.get(2).grid.Viewslist.isEmpty());

        // the restored slider sends to the restored EV3 once it is connected
        click(next, R.id.devicesbutton);
        // The first row of the list is the EV3, the only bonded brick.
        connectswitch(next, ((ListView) next.findViewById(R.id.deviceslist)).getChildAt(0));
        click(next, R.id.devicesbutton);
        // slidetoend presses in the middle of the slider and moves 200 px past it, then runs a
        // frame.
        slidetoend(next, s);
        // awaitframe reads length-prefixed frames from the socket's output until this payload has
        // come, skipping any others, and fails after 10 seconds; readframe strips the two length
        // bytes, so the expected bytes are the payload only.
        awaitframe(shadowOf(EV3.socket).getOutputStreamSink(),
                new byte[]{0, 0, (byte) 0x81, (byte) 0x9E, 6, 's', 'p', 'e', 'e', 'd', 0, 4, 0, 0, 0, 0x48, 0x42});
    }
}
