/*
 * Drives the devices panel through MainActivity under Robolectric: adding EV3 and NXT rows and
 * checking their names, logos and the names offered in settings, connecting and disconnecting with
 * a row's switch, and removing devices. Removal is checked both for a brick no control uses, which
 * goes at once, and for one a slider uses, which needs the dialog's positive button and leaves the
 * slider with a plain Device.
 */
package com.torsanor.mindstormscustomcontroller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.torsanor.mindstormscustomcontroller.UserActions.addcontrol;
import static com.torsanor.mindstormscustomcontroller.UserActions.adddevice;
import static com.torsanor.mindstormscustomcontroller.UserActions.bond;
import static com.torsanor.mindstormscustomcontroller.UserActions.click;
import static com.torsanor.mindstormscustomcontroller.UserActions.connectswitch;
import static com.torsanor.mindstormscustomcontroller.UserActions.frame;
import static com.torsanor.mindstormscustomcontroller.UserActions.readframe;
import static com.torsanor.mindstormscustomcontroller.UserActions.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* The devices panel: add, connect and disconnect, remove. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest
{
    /**
     * Reads, through the Robolectric shadow of the row's image drawable, the resource id it was
     * made from.
     */
    static int logo(View row)
    {
        return shadowOf(((ImageView) row.findViewById(R.id.listitemimage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addedBricksAreListedWithNameAndLogo()
    {
        MainActivity activity = start();
        View ev3row = adddevice(activity, "Brick one", R.id.addev3);
        View nxtrow = adddevice(activity, "Brick two", R.id.addnxt);

        // One list row per added device, in the order added.
        assertEquals(2, ((ListView) activity.findViewById(R.id.deviceslist)).getChildCount());
        assertEquals("Brick one", ((TextView) ev3row.findViewById(R.id.listitemtext1)).getText().toString());
        assertEquals(R.drawable.ev3_logo_transparent, logo(ev3row));
        assertEquals("Brick two", ((TextView) nxtrow.findViewById(R.id.listitemtext1)).getText().toString());
        assertEquals(R.drawable.nxt_logo_transparant, logo(nxtrow));
        assertTrue(activity.devices.get(0) instanceof EV3);
        assertTrue(activity.devices.get(1) instanceof NXT);
        // the settings panel offers them
        assertEquals(Arrays.asList("Brick one", "Brick two"), activity.settings.devicenames);
    }

    @Test
    public void theSwitchConnectsToTheBondedBrickOfThatNameAndDisconnects() throws Exception
    {
        // a name with regex characters is matched as it stands
        bond("EV3", "NXT (2)");
        MainActivity activity = start();
        View ev3row = adddevice(activity, "EV3", R.id.addev3);
        Switch ev3switch = ev3row.findViewById(R.id.listitemswitchconnect);
        // Only this call's result is checked; the later connectswitch calls are judged by the
        // switch state and connection checks instead.
        assertTrue(connectswitch(activity, ev3row));
        // The EV3 connection is checked with a static method, the NXT's at 727 on the device
        // instance.
        assertTrue(EV3.isConnected());
        assertTrue(ev3switch.isChecked());
        assertEquals(View.VISIBLE, ev3switch.getVisibility());

        View nxtrow = adddevice(activity, "NXT (2)", R.id.addnxt);
        connectswitch(activity, nxtrow);
        assertTrue(((NXT) activity.devices.get(1)).isConnected());
        assertTrue(((Switch) nxtrow.findViewById(R.id.listitemswitchconnect)).isChecked());
        // an NXT beeps on connect
        assertArrayEquals(new byte[]{(byte) 0x80, 0x03, 0x0B, 0x02, (byte) 0xF4, 0x01},
                readframe(shadowOf(NXT.socket).getOutputStreamSink()));

        // The second switch on the same row disconnects, and the switch goes back to unchecked.
        connectswitch(activity, ev3row);
        assertFalse(EV3.isConnected());
        assertFalse(ev3switch.isChecked());
    }

    @Test
    public void aSwitchEndsUncheckedWhenNoBondedBrickHasThatName() throws Exception
    {
        // Only a brick named EV3 is set up, so the row named Other finds no match.
        bond("EV3");
        MainActivity activity = start();
        View row = adddevice(activity, "Other", R.id.addev3);
        connectswitch(activity, row);
        assertFalse(EV3.isConnected());
        assertFalse(((Switch) row.findViewById(R.id.listitemswitchconnect)).isChecked());
    }

    @Test
    public void removingAnUnusedBrickIsAtOnceAndAUsedOneAsksFirst()
    {
        MainActivity activity = start();
        adddevice(activity, "Used", R.id.addev3);
        // a slider takes the first device of the list in its settings
        Slider slider = (Slider) addcontrol(activity, 0);
        Grid grid = activity.currentpage.grid;
        // Opening the console's settings and drawing one frame before Done lets the slider pick up
        // the first device.
        grid.console.settings.performClick();
        frame(activity);
        click(activity, R.id.settingsdone);
        Device used = activity.devices.get(0);
        // assertSame: the slider holds the very device object from the list.
        assertSame(used, slider.sliderSettings.device);

        click(activity, R.id.devicesbutton);
        View unusedrow = adddevice(activity, "Unused", R.id.addnxt);
        // The NXT no control uses is removed without a dialog, and settings drop its name.
        unusedrow.findViewById(R.id.listitemremovebutton).performClick();
        frame(activity);
        assertEquals(1, activity.devices.size());
        assertEquals(Arrays.asList("Used"), activity.settings.devicenames);

        ListView list = activity.findViewById(R.id.deviceslist);
        // Row 0 is now the used EV3, so removal shows an AlertDialog first.
        list.getChildAt(0).findViewById(R.id.listitemremovebutton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame(activity);
        assertTrue(activity.devices.isEmpty());
        assertEquals(0, list.getChildCount());
        // Exact class comparison: the slider's device is now a plain Device, not an EV3 subclass.
        assertEquals(Device.class, slider.sliderSettings.device.getClass());
        assertTrue(slider.settingsinfo.startsWith("Slider\nNotSpecified"));
    }
}
