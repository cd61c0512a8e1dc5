/*
 * Tests the Settings panel on its own for each control kind. A control is constructed, and
 * loadsettings inflates that kind's views and fills them in. The test then changes the views as a
 * user would. unloadsettings writes them back into the control's settings object and settingsinfo
 * and leaves the panel empty. Before each test a new activity is built, settingslade is made
 * visible, and the panel is given the EV3 and the NXT in that order, so spinner position 0 is the
 * EV3 and position 1 is the NXT.
 */
package com.torsanor.mindstormscustomcontroller;

import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/* The settings panel of each control kind: load, change the views as a user would, unload. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    // One EV3 and one NXT for the whole class: each starts threads that never end.
    static EV3 ev3;
    /**
     * Created together with ev3 on the first setUp and shared by every later test.
     */
    static NXT nxt;

    /**
     * Rebuilt for each test, so no panel state carries from one test to the next.
     */
    MainActivity activity;
    Settings settings;

    @Before
    public void setUp()
    {
        // Only the first setUp creates the devices; every later test reuses the same objects.
        if (ev3 == null)
        {
            ev3 = new EV3();
            ev3.devicename = "EV3";
            nxt = new NXT();
            nxt.devicename = "NXT";
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings = activity.settings;
        // open, as the console's settings button leaves it
        activity.settingslade.setVisibility(android.view.View.VISIBLE);
        // The order of this list fixes the spinner positions the tests select by.
        settings.updatedevices(new ArrayList<Device>(Arrays.asList(ev3, nxt)));
    }

    <T extends android.view.View> T view(int id)
    {
        // The return type is inferred at the call site, so a view of another type fails with
        // ClassCastException where it is assigned.
        return settings.findViewById(id);
    }

    void select(int spinner, int position)
    {
        ((Spinner) view(spinner)).setSelection(position);
        // The idle lets the spinner's selection listener run before the next step reads the chosen
        // device.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The tests assert straight after typing, so the panel reacts to a text change at once,
     * without idling the looper.
     */
    void type(int field, String text)
    {
        ((TextView) view(field)).setText(text);
    }

    /**
     * CompoundButton covers the Switch, CheckBox and BetterSwitch fields alike.
     */
    void check(int box, boolean value)
    {
        ((android.widget.CompoundButton) view(box)).setChecked(value);
    }

    String text(int field)
    {
        return ((TextView) view(field)).getText().toString();
    }

    @Test
    public void sliderNxtMailboxIsClampedAndDirectPortsBecomeAMask()
    {
        Slider slider = new Slider(activity);
        settings.loadsettings(slider);
        ShadowLooper.idleMainLooper();
        // a new control takes the first device of the list
        assertSame(ev3, slider.sliderSettings.device);

        // Position 1 is the NXT.
        select(R.id.setslispinner, 1);
        assertSame(nxt, slider.sliderSettings.device);
        type(R.id.setslimailbox, "15");
        // NXT mailboxes are clamped to 1..10, both in the field and in the setting: 15 becomes 10,
        // and 0 becomes 1.
        assertEquals("10", text(R.id.setslimailbox));
        assertEquals(10, slider.sliderSettings.NXTmailbox);
        type(R.id.setslimailbox, "0");
        assertEquals("1", text(R.id.setslimailbox));
        assertEquals(1, slider.sliderSettings.NXTmailbox);
        // The range is not clamped while typing; it is read when the panel is unloaded.
        type(R.id.setslirange, "255");

        check(R.id.setsliswitchdirect, true);
        // Direct and mailbox exclude each other: checking direct turns the mailbox switch off,
        // disables the mailbox group and enables the direct group.
        assertFalse(slider.sliderSettings.mailbox);
        assertFalse(((Switch) view(R.id.setsliswitchmailbox)).isChecked());
        assertFalse(((Framegroup) view(R.id.setslimailboxgroup)).isEnabled());
        assertTrue(((Framegroup) view(R.id.setslidirectgroup)).isEnabled());
        check(R.id.setslichecka, true);
        check(R.id.setslicheckc, true);
        check(R.id.setslidirection, true);

        settings.unloadsettings();
        // Ports form a bit mask with A=1, B=2, C=4 and D=8, so A and C give 1 + 4 = 5.
        assertEquals(5, slider.sliderSettings.ports);
        assertEquals(255, slider.sliderSettings.range);
        assertTrue(slider.sliderSettings.direction);
        // settingsinfo lists the kind, the device and the mode, then the mode's details, one item
        // per line.
        assertEquals("Slider\nNXT\nDirect\nPorts: AC\nInverted", slider.settingsinfo);
        assertEquals(0, settings.getChildCount());
    }

    @Test
    public void joystickAxesAreSetApartAndAnEmptyEv3MailboxIsNameless()
    {
        Joystick joystick = new Joystick(activity);
        settings.loadsettings(joystick);
        ShadowLooper.idleMainLooper();

        type(R.id.setjoyxmailbox, "");
        // An empty EV3 mailbox name is stored as "nameless" right away.
        assertEquals("nameless", joystick.joystickSettings.XEV3mailbox);
        type(R.id.setjoyxmailbox, "drive");
        type(R.id.setjoyxrange, "50");

        select(R.id.setjoyyspinner, 1);
        // Turning the mailbox switch off turns direct on for that axis.
        check(R.id.setjoyyswitchmailbox, false);
        assertTrue(((Switch) view(R.id.setjoyyswitchdirect)).isChecked());
        check(R.id.setjoyycheckb, true);
        check(R.id.setjoyycheckd, true);

        settings.unloadsettings();
        Joystick.JoystickSettings s = joystick.joystickSettings;
        assertSame(ev3, s.Xdevice);
        assertTrue(s.Xmailbox);
        assertEquals(50, s.Xrange);
        assertSame(nxt, s.Ydevice);
        assertFalse(s.Ymailbox);
        // B and D give 2 + 8 = 10 on the Y axis, while the X axis kept mailbox mode and its ports
        // stay 0.
        assertEquals(10, s.Yports);
        assertEquals(0, s.Xports);
        assertEquals("Joystick\nHorizontal: \nEV3\nMailbox\nBox: drive\nRange: 50\nVertical: \nNXT\nDirect\nPorts: BD",
                joystick.settingsinfo);
    }

    @Test
    public void buttonPowerIsClampedOnTheEditorActionAndToggleIsKept()
    {
        Button button = new Button(activity);
        settings.loadsettings(button);
        ShadowLooper.idleMainLooper();

        type(R.id.setbutmailbox, "go");
        check(R.id.setbutswitchdirect, true);
        check(R.id.setbutchecka, true);
        TextView power = view(R.id.setbutpower);
        power.setText("150");
        power.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Power is clamped to 0..100 on the editor's done action: 150 becomes 100, and -5 becomes
        // 0.
        assertEquals("100", power.getText().toString());
        power.setText("-5");
        power.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("0", power.getText().toString());
        // This 80 gets no editor action and is still read when the panel is unloaded.
        power.setText("80");
        check(R.id.setbuttoggle, true);

        settings.unloadsettings();
        Button.ButtonSettings s = button.buttonSettings;
        // The EV3 mailbox name typed before switching to direct is kept alongside the ports.
        assertEquals("go", s.EV3mailbox);
        assertFalse(s.mailbox);
        assertEquals(1, s.ports);
        assertEquals(80, s.power);
        assertTrue(s.toggle);
        assertEquals("Button\nEV3\nDirect\nPorts: A\nSpeed: 80\nToggle", button.settingsinfo);
    }

    @Test
    public void clearedNumberFieldsKeepTheirLastValue()
    {
        Slider slider = new Slider(activity);
        settings.loadsettings(slider);
        type(R.id.setslirange, "");
        settings.unloadsettings();
        // An empty range field leaves the value the slider had before, 100.
        assertEquals(100, slider.sliderSettings.range);

        Joystick joystick = new Joystick(activity);
        settings.loadsettings(joystick);
        type(R.id.setjoyxrange, "");
        // A lone minus sign counts as empty and also keeps the previous value.
        type(R.id.setjoyyrange, "-");
        settings.unloadsettings();
        assertEquals(100, joystick.joystickSettings.Xrange);
        assertEquals(100, joystick.joystickSettings.Yrange);

        Button button = new Button(activity);
        button.buttonSettings.power = 40;
        settings.loadsettings(button);
        TextView power = view(R.id.setbutpower);
        power.setText("");
        power.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settings.unloadsettings();
        // A cleared power field keeps 40 even after the done action.
        assertEquals(40, button.buttonSettings.power);
    }

    @Test
    public void aBetterSwitchOfItsOwnIsSetSilently()
    {
        BetterSwitch alone = new BetterSwitch(activity);
        final boolean[] heard = {false};
        alone.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(android.widget.CompoundButton button, boolean checked)
            {
                heard[0] = true;
            }
        });
        // silentlySetChecked changes the state without calling the listener, while a plain
        // setChecked does call it.
        alone.silentlySetChecked(true);
        assertTrue(alone.BetterisChecked());
        assertFalse(heard[0]);
        alone.setChecked(false);
        assertTrue(heard[0]);
    }

    @Test
    public void colorsensorOffersOnlyEv3AndItsModesAndPortsFallBack()
    {
        Colorsensor colorsensor = new Colorsensor(activity);
        settings.loadsettings(colorsensor);
        ShadowLooper.idleMainLooper();
        // Only the EV3 is offered for a color sensor, so the spinner has one entry.
        assertEquals(1, ((Spinner) view(R.id.setcolspinner)).getCount());
        assertSame(ev3, colorsensor.colorsensorSettings.device);
        // loaded in RGB mode on port 1
        assertTrue(((Switch) view(R.id.setcolswitchrgb)).isChecked());
        assertTrue(((CheckBox) view(R.id.setcolcheck1)).isChecked());

        Colorsensor.ColorsensorSettings s = colorsensor.colorsensorSettings;
        // The mode switches exclude each other: checking ambient turns RGB off.
        check(R.id.setcolswitchambient, true);
        assertEquals(Colorsensor.ColorsensorSettings.MODE_AMBIENT, s.mode);
        assertFalse(((Switch) view(R.id.setcolswitchrgb)).isChecked());
        // unchecking ambient falls back to RGB, unchecking RGB to reflected
        check(R.id.setcolswitchambient, false);
        // Unchecking a mode falls back along a chain: ambient goes to RGB, and RGB goes to
        // reflected.
        assertEquals(Colorsensor.ColorsensorSettings.MODE_RGB, s.mode);
        assertTrue(((Switch) view(R.id.setcolswitchrgb)).isChecked());
        check(R.id.setcolswitchrgb, false);
        assertEquals(Colorsensor.ColorsensorSettings.MODE_REFLECT, s.mode);
        assertTrue(((Switch) view(R.id.setcolswitchreflected)).isChecked());

        // one port at a time: port 3 clears port 1; unchecking it moves to port 1, then 1 moves to 2
        check(R.id.setcolcheck3, true);
        // Only one port can be checked: checking port 3 clears port 1.
        assertFalse(((CheckBox) view(R.id.setcolcheck1)).isChecked());
        check(R.id.setcolcheck3, false);
        assertTrue(((CheckBox) view(R.id.setcolcheck1)).isChecked());
        check(R.id.setcolcheck1, false);
        // Unchecking port 1 moves the choice to port 2, and port 3 stays clear.
        assertTrue(((CheckBox) view(R.id.setcolcheck2)).isChecked());
        assertFalse(((CheckBox) view(R.id.setcolcheck3)).isChecked());

        settings.unloadsettings();
        // The stored port is zero-based: port 1 here is the box labelled 2 and shows as "Port: 2".
        assertEquals(1, s.port);
        assertEquals("Colorsensor (EV3 Only)\nEV3\nPort: 2\nMode: Reflected", colorsensor.settingsinfo);
    }

    @Test
    public void mailboxDisplayTypesFallBackAndOrientationIsKept()
    {
        Mailbox mailbox = new Mailbox(activity);
        settings.loadsettings(mailbox);
        ShadowLooper.idleMainLooper();
        // A new mailbox loads in string mode.
        assertTrue(((Switch) view(R.id.setmaistring)).isChecked());

        select(R.id.setmaispinner, 1);
        type(R.id.setmaimailbox, "15");
        Mailbox.MailboxSettings s = mailbox.mailboxSettings;
        // The NXT mailbox is clamped to 10 here, as on the slider.
        assertEquals(10, s.NXTmailbox);
        check(R.id.setmaibool, true);
        assertEquals(Mailbox.MailboxSettings.MODE_BOOL, s.mode);
        // The display types exclude each other: bool clears string.
        assertFalse(((Switch) view(R.id.setmaistring)).isChecked());
        check(R.id.setmaibool, false);
        assertEquals(Mailbox.MailboxSettings.MODE_STRING, s.mode);
        check(R.id.setmaistring, false);
        // Unchecking bool falls back to string, and unchecking string falls back to integer, shown
        // in settingsinfo as "Number".
        assertEquals(Mailbox.MailboxSettings.MODE_INTEGER, s.mode);
        check(R.id.setmaiorientation, true);

        settings.unloadsettings();
        assertSame(nxt, s.device);
        // Checking the orientation box stores MODE_VERTICAL, which is kept on unload.
        assertEquals(Mailbox.MailboxSettings.MODE_VERTICAL, s.orientation);
        assertEquals("Mailbox\nNXT\nBox: 10\nNumber", mailbox.settingsinfo);
        // the display polls its NXT box
        assertTrue(mailbox.mailboxrequestisrunning);
    }
}
