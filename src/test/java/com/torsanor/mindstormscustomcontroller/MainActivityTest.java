/*
 * Drives MainActivity under Robolectric the way a user would, through the UserActions helpers:
 * tabs, edit mode, adding controls from lade, moving, resizing and deleting them with the grid's
 * console, and the settings panel. Each test starts a fresh activity with start(), which builds it
 * and runs one frame. Most clicks and touches are followed by frame(), so posted work, layout and
 * drawing have run before anything is asserted. The tests read the activity's fields (pages,
 * currentpage, lade, settingslade, settings) directly instead of only looking at the screen.
 */
package com.torsanor.mindstormscustomcontroller;

import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.torsanor.mindstormscustomcontroller.UserActions.addcontrol;
import static com.torsanor.mindstormscustomcontroller.UserActions.click;
import static com.torsanor.mindstormscustomcontroller.UserActions.drag;
import static com.torsanor.mindstormscustomcontroller.UserActions.frame;
import static com.torsanor.mindstormscustomcontroller.UserActions.start;
import static com.torsanor.mindstormscustomcontroller.UserActions.tapgrid;
import static com.torsanor.mindstormscustomcontroller.UserActions.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/* The start, pages, edit mode, the drawer, the console and the settings panel, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Child indexes of the dummies in lade: addcontrol touches lade.getChildAt(kind), so these
     * values must follow lade's child order. SaveRestoreTest uses 3 and 4 for the next two kinds.
     */
    static final int SLIDER = 0, JOYSTICK = 1, BUTTON = 2;

    /**
     * The cast is unchecked, so a view that is not a TextView throws ClassCastException and fails
     * the test.
     */
    static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void startShowsTabsEditDevicesAndTheFirstGrid()
    {
        MainActivity activity = start();
        LinearLayout tabbar = activity.findViewById(R.id.tabbar);
        // The tab bar holds the three page tabs first, then Edit, then Devices; adding a page
        // would shift the last two indexes.
        assertEquals("Page 1", text(tabbar.getChildAt(0)));
        assertEquals("Page 2", text(tabbar.getChildAt(1)));
        assertEquals("Page 3", text(tabbar.getChildAt(2)));
        assertEquals("Edit", text(tabbar.getChildAt(3)));
        assertEquals("Devices", text(tabbar.getChildAt(4)));

        Grid grid = activity.pages.get(0).grid;
        assertTrue(grid.isShown());
        // The field's width is counted in cells and equals GRIDSIZE.
        assertEquals(MainActivity.GRIDSIZE, grid.field.width);
        assertFalse(activity.pages.get(1).grid.isShown());
        assertEquals(View.GONE, activity.lade.getVisibility());
        assertEquals(View.GONE, activity.settingslade.getVisibility());
    }

    @Test
    public void aTabShowsItsPageOnly()
    {
        MainActivity activity = start();
        activity.pages.get(1).TabButton.performClick();
        // The visibility checks come only after frame(), because it idles the main looper so the
        // tab switch has taken effect.
        frame(activity);
        assertFalse(activity.pages.get(0).grid.isShown());
        assertTrue(activity.pages.get(1).grid.isShown());
        assertFalse(activity.pages.get(2).grid.isShown());
        // a new control goes on the page shown
        addcontrol(activity, SLIDER);
        // addcontrol works on activity.currentpage.grid, so the new slider lands on the second
        // page and the first page stays empty.
        assertEquals(1, activity.pages.get(1).grid.Viewslist.size());
        assertEquals(0, activity.pages.get(0).grid.Viewslist.size());
    }

    @Test
    public void editModeShowsOverlaysAndAGridTapOpensTheDrawer()
    {
        MainActivity activity = start();
        Grid grid = activity.currentpage.grid;
        tapgrid(grid);
        // Outside edit mode a tap on the grid leaves lade GONE.
        assertEquals(View.GONE, activity.lade.getVisibility());

        click(activity, R.id.editbutton);
        // One click on the edit button switches every page's grid into edit mode, not only the
        // grid that is shown.
        for (Page page : activity.pages)
            assertTrue(page.grid.editmode);
        tapgrid(grid);
        assertEquals(View.VISIBLE, activity.lade.getVisibility());
        ControlView slider = addcontrol(activity, SLIDER);
        assertTrue(slider.getChildAt(0) instanceof OverlayBackground);

        click(activity, R.id.editbutton);
        assertFalse(grid.editmode);
        // Leaving edit mode strips the overlay, so the control is left with no children.
        assertEquals(0, slider.getChildCount());
        tapgrid(grid);
        assertEquals(View.GONE, activity.lade.getVisibility());

        click(activity, R.id.editbutton);
        // Entering edit mode again rebuilds the overlay, and its first child shows the control's
        // settingsinfo.
        ViewGroup overlay = (ViewGroup) slider.getChildAt(0);
        assertEquals(slider.settingsinfo, text(overlay.getChildAt(0)));
        assertTrue(slider.settingsinfo.startsWith("Slider\nNotSpecified"));

        // made from a layout, the overlays keep its attributes
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "#FF336699").build();
        // Both overlay classes keep the background attribute when they are built from an
        // AttributeSet.
        assertNotNull(new OverlayBackground(activity, attrs).getBackground());
        assertNotNull(new DummyOverlayBackground(activity, attrs).getBackground());
    }

    @Test
    public void aDummyFromTheDrawerLandsOnTheFirstFreeCellWithTheConsole()
    {
        MainActivity activity = start();
        Grid grid = activity.currentpage.grid;
        ControlView joystick = addcontrol(activity, JOYSTICK);
        assertTrue(joystick instanceof Joystick);
        // A position is a Rect of inclusive cell indexes (left, top, right, bottom), so (0,0,0,0)
        // is the single top left cell.
        assertEquals(new Rect(0, 0, 0, 0), joystick.position);
        assertTrue(grid.console.isplaced);
        assertSame(joystick, grid.viewwithfocus);
        assertEquals(View.GONE, activity.lade.getVisibility());
        assertFalse(grid.field.isfree(0, 0, 0, 0));

        ControlView button = addcontrol(activity, BUTTON);
        assertTrue(button instanceof Button);
        // The second control takes the next free cell, column 1, and its pixel x is 1 ×
        // sizesquare.
        assertEquals(new Rect(1, 0, 1, 0), button.position);
        assertEquals(grid.sizesquare, button.getX(), 0.01);
        assertSame(button, grid.viewwithfocus);
    }

    @Test
    public void theConsoleMovesResizesAndDeletesItsControl()
    {
        MainActivity activity = start();
        Grid grid = activity.currentpage.grid;
        addcontrol(activity, SLIDER);
        ControlView button = addcontrol(activity, BUTTON);
        // A handle drag of sizesquare/1.5 pixels counts as one cell here: a drag of 2 × cell moves
        // the button from column 1 to column 3.
        float cell = grid.sizesquare / 1.5f;

        // two cells to the right: the ghost snaps there and so does the control
        drag(activity, grid.console.move, 2 * cell, 0);
        assertEquals(new Rect(3, 0, 3, 0), button.position);
        assertEquals(3 * grid.sizesquare, button.getX(), 0.01);
        // The columns the button left are free again, and only its new column is taken.
        assertTrue(grid.field.isfree(1, 0, 2, 0));
        assertFalse(grid.field.isfree(3, 0, 3, 0));

        // a move onto the slider is blocked: the ghost turns red and the control snaps back
        drag(activity, grid.console.move, -3 * cell, 0);
        // Three cells to the left would be column 0, where the slider sits, so the button keeps
        // its Rect.
        assertEquals(new Rect(3, 0, 3, 0), button.position);

        // the corner handle grows it by a cell each way
        drag(activity, grid.console.rightdown, cell, cell);
        // The corner drag adds a column and a row, giving a 2×2 block whose pixel width is (int)(2
        // × sizesquare).
        assertEquals(new Rect(3, 0, 4, 1), button.position);
        assertEquals((int) (2 * grid.sizesquare), button.getWidth());

        // a second drop onto the place the first drop took removes it
        touch(grid.console.move, MotionEvent.ACTION_DOWN, 100, 100);
        touch(grid.console.rightdown, MotionEvent.ACTION_DOWN, 100, 100);
        frame(activity);
        touch(grid.console.move, MotionEvent.ACTION_UP, 100, 100);
        frame(activity);
        touch(grid.console.rightdown, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(grid.Viewslist.contains(button));
        assertFalse(grid.console.isplaced);

        // With the button gone, the slider is the only entry left in Viewslist; a click on its
        // overlay gives it the focus.
        ControlView slider = grid.Viewslist.get(0);
        slider.getChildAt(0).performClick();
        assertSame(slider, grid.viewwithfocus);
        grid.console.delete.performClick();
        // Delete removes the focused control from Viewslist and from the grid's children, frees
        // its cell and hides the console as INVISIBLE, not GONE.
        assertTrue(grid.Viewslist.isEmpty());
        assertEquals(-1, grid.indexOfChild(slider));
        assertTrue(grid.field.isfree(0, 0, 0, 0));
        assertEquals(View.INVISIBLE, grid.console.getVisibility());
    }

    @Test
    public void theConsoleSettingsButtonOpensThePanelAndDoneWritesItBack()
    {
        MainActivity activity = start();
        Grid grid = activity.currentpage.grid;
        Slider slider = (Slider) addcontrol(activity, SLIDER);
        grid.console.settings.performClick();
        frame(activity);
        // The console's settings button opens settingslade and inflates the slider's fields into
        // activity.settings.
        assertEquals(View.VISIBLE, activity.settingslade.getVisibility());
        TextView range = activity.settings.findViewById(R.id.setslirange);
        assertNotNull(range);
        range.setText("50");

        click(activity, R.id.settingsdone);
        // Done unloads the panel: settingslade is hidden, its views are removed, range is written
        // back, and the overlay text is refreshed from the new settingsinfo.
        assertEquals(View.GONE, activity.settingslade.getVisibility());
        assertEquals(0, activity.settings.getChildCount());
        assertEquals(50, slider.sliderSettings.range);
        assertEquals(slider.settingsinfo, text(((ViewGroup) slider.getChildAt(0)).getChildAt(0)));
        assertTrue(slider.settingsinfo.endsWith("Range: 50"));

        // leaving edit mode unloads an open panel too
        grid.console.settings.performClick();
        frame(activity);
        ((TextView) activity.settings.findViewById(R.id.setslirange)).setText("70");
        // The edit button writes back the value that was typed, just as Done does.
        click(activity, R.id.editbutton);
        assertEquals(View.GONE, activity.settingslade.getVisibility());
        assertEquals(70, slider.sliderSettings.range);
    }
}
