/*
 * Builds the controller screen and keeps it across runs: load() reads a Savefile, whose count sets
 * the grid size before any Page is built, then PAGES pages get tab buttons and are added to the
 * layout, and restore() fills in devices and controls. Devices must be restored before controls,
 * because restoredevice looks each control's device up by name and type in the devices list. The
 * same devices list is handed to Settings and DevicesAdapter, and currentpage, set by showpage, is
 * where addcontrol puts new controls. onPause writes devices, pages and grid size back to the same
 * file.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/* MainActivity
* The page tabs with Edit and Devices, the pages' grids, the drawer (lade) with one dummy of each
* control, the settings panel (settingslade) and the devices panel. The devices and pages are
* written to a Savefile on pause and read back on start.
* */
public class MainActivity extends AppCompatActivity
{
    /**
     * restore() walks the saved pages by index into this fixed list, so saved page i lands on the
     * i-th page built here.
     */
    static final int PAGES = 3;
    static final int GRIDSIZE = 6;
    static final String SAVEFILE = "savefile";

    ArrayList<Device> devices = new ArrayList<>();
    ArrayList<Page> pages = new ArrayList<>();
    Page currentpage;
    /**
     * Starts at GRIDSIZE and is replaced by the saved count in onCreate; each Page receives it in
     * its constructor, so it must be settled before the page loop.
     */
    int gridsize = GRIDSIZE;
    /**
     * Toggled by the edit button; every page is put out of edit mode after restore.
     */
    boolean editmode = false;

    LinearLayout lade;
    LinearLayout settingslade;
    Settings settings;
    /**
     * omhoog is only handed to the pages; omlaag is what slidedown plays here.
     */
    Animation omhoog;
    Animation omlaag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lade = findViewById(R.id.lade);
        settingslade = findViewById(R.id.settingslade);
        settings = findViewById(R.id.settings);
        omhoog = AnimationUtils.loadAnimation(this, R.anim.omhoog);
        omlaag = AnimationUtils.loadAnimation(this, R.anim.omlaag);

        // Loaded before the pages exist, because their size comes from the file.
        Savefile savefile = load();
        if (savefile != null)
            gridsize = savefile.count;

        LinearLayout tabbar = findViewById(R.id.tabbar);
        LinearLayout pagesview = findViewById(R.id.pages);
        for (int i = 0; i < PAGES; i++)
        {
            // final so each tab's click listener captures its own page.
            final Page page = new Page(this, gridsize);
            page.TabButton.setText("Page " + (i + 1));
            page.TabButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showpage(page);
                }
            });
            // Inserting at index i keeps the tabs in page order at the start of the bar, ahead of
            // views the layout already put there.
            tabbar.addView(page.TabButton, i);
            pagesview.addView(page.frameLayout);
            page.givelade(lade, settingslade, omhoog, omlaag);
            pages.add(page);
        }
        // Runs only after all PAGES pages exist, since restore calls pages.get(i).
        if (savefile != null)
            restore(savefile);
        for (Page page : pages)
            page.seteditmode(false);
        // Also sets currentpage, which addcontrol reads; without this a dummy touch before any tab
        // click would find no page.
        showpage(pages.get(0));
        settings.updatedevices(devices);

        findViewById(R.id.editbutton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Leaving edit mode also hides the settings panel and drawer; visibility is
                // checked first so the slide-down animation is only played on a panel that is
                // showing.
                editmode = !editmode;
                for (Page page : pages)
                    page.seteditmode(editmode);
                if (!editmode)
                {
                    if (settingslade.getVisibility() == View.VISIBLE)
                        closesettings();
                    if (lade.getVisibility() == View.VISIBLE)
                        slidedown(lade);
                }
            }
        });

        findViewById(R.id.settingsdone).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closesettings();
            }
        });

        // Touching a dummy in the drawer puts a new control of its kind on the current page.
        for (int i = 0; i < lade.getChildCount(); i++)
        {
            // Each child of the drawer is cast to ControlView, so any other kind of view there
            // throws a ClassCastException.
            final ControlView dummy = (ControlView) lade.getChildAt(i);
            dummy.SetOnDummyTouchListener(new ControlView.OnDummyTouchListener()
            {
                @Override
                public void OnDummyTouch(MotionEvent motionEvent, ControlView seenFrom)
                {
                    // Only the down event adds a control, so one touch adds one control, not one
                    // per move event.
                    if (motionEvent.getActionMasked() != MotionEvent.ACTION_DOWN)
                        return;
                    try
                    {
                        // Creates a fresh instance of the dummy's own class through its (Context)
                        // constructor: touching a Slider dummy yields new Slider(this); a class
                        // without that constructor ends in the RuntimeException below.
                        addcontrol(seenFrom.getClass().getConstructor(Context.class).newInstance(MainActivity.this));
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        final View devicespanel = findViewById(R.id.devicespanel);
        findViewById(R.id.devicesbutton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Any state other than VISIBLE, including INVISIBLE, toggles to VISIBLE.
                devicespanel.setVisibility(devicespanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        final DevicesAdapter adapter = new DevicesAdapter(this, devices, pages, settings);
        ((ListView) findViewById(R.id.deviceslist)).setAdapter(adapter);
        final EditText devicename = findViewById(R.id.devicename);
        findViewById(R.id.addev3).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The name is read at click time; adddevice adds it as it is, empty or repeated.
                adddevice(new EV3(), devicename.getText().toString(), adapter);
            }
        });
        findViewById(R.id.addnxt).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                adddevice(new NXT(), devicename.getText().toString(), adapter);
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // try-with-resources closes the stream; the file in the app's files directory is rewritten
        // on every pause.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), SAVEFILE))))
        {
            out.writeObject(new Savefile(devices, pages, gridsize));
        }
        catch (IOException e)
        {
            // A failed write is only printed; nothing is retried and the activity goes on.
            e.printStackTrace();
        }
    }

    void showpage(Page page)
    {
        currentpage = page;
        for (Page p : pages)
            p.frameLayout.setVisibility(p == page ? View.VISIBLE : View.GONE);
    }

    void slidedown(View view)
    {
        view.startAnimation(omlaag);
        // Visibility is set to GONE right as the animation starts, not when it ends.
        view.setVisibility(View.GONE);
    }

    void closesettings()
    {
        // Settings are unloaded before the panel slides away.
        settings.unloadsettings();
        slidedown(settingslade);
    }

    /**
     * Puts the control on the first free cell of the current page, in edit mode, with the console
     * on it. The drawer closes either way.
     */
    void addcontrol(ControlView controlView)
    {
        // The drawer closes first, so it closes even when no free cell is found and the control is
        // dropped.
        slidedown(lade);
        Grid grid = currentpage.grid;
        // Scans row by row from the top left: with cells (0,0) and (1,0) taken, the control goes
        // to (2,0). isfree is asked about a one-cell rectangle, so a new control always takes one
        // cell.
        for (int y = 0; y < grid.verticalcount; y++)
            for (int x = 0; x < grid.horizontalcount; x++)
                if (grid.field.isfree(x, y, x, y))
                {
                    controlView.position = new Rect(x, y, x, y);
                    // Added to Viewslist before placecontrol, then switched to edit mode, given
                    // the console and the background redrawn.
                    grid.Viewslist.add(controlView);
                    grid.placecontrol(controlView);
                    controlView.seteditmode(true);
                    grid.placeconsole(controlView, false);
                    grid.reloadbackground();
                    return;
                }
    }

    void adddevice(Device device, String name, DevicesAdapter adapter)
    {
        // The name is set before the device is added so updatedevices sees it.
        device.devicename = name;
        devices.add(device);
        settings.updatedevices(devices);
        adapter.notifyDataSetChanged();
    }

    Savefile load()
    {
        File file = new File(getFilesDir(), SAVEFILE);
        // No file gives null, and onCreate then keeps GRIDSIZE and skips restore.
        if (!file.exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return (Savefile) in.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            // A read or class-loading failure also yields null, so a broken file is handled like a
            // missing one.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Devices come back by type and name, controls as controls of their kind on their page, to be
     * placed by the grid on its first draw.
     */
    void restore(Savefile savefile)
    {
        for (Savefile.Savedev savedev : savefile.devlist)
        {
            // A saved type of EV3_2 gives an EV3; every other type value gives an NXT.
            Device device = savedev.type == Device.EV3_2 ? new EV3() : new NXT();
            device.devicename = savedev.name;
            devices.add(device);
        }
        for (int i = 0; i < savefile.pagelist.size(); i++)
            for (Savefile.Savecontrolview saved : savefile.pagelist.get(i).controlviewlist)
            {
                ControlView controlView = restorecontrol(saved);
                controlView.position = saved.pos.getrect();
                // Only added to the page's list with its saved position; nothing is placed on the
                // grid here.
                pages.get(i).grid.Viewslist.add(controlView);
            }
    }

    ControlView restorecontrol(Savefile.Savecontrolview saved)
    {
        // Checked in turn; anything that is not a slider, joystick, button or colour sensor is
        // cast to Savemailbox, and any other subtype throws a ClassCastException.
        if (saved instanceof Savefile.Saveslider)
        {
            Savefile.Saveslider s = (Savefile.Saveslider) saved;
            Slider slider = new Slider(this);
            Slider.SliderSettings sliderSettings = slider.sliderSettings;
            sliderSettings.range = s.range;
            sliderSettings.device = restoredevice(s.device);
            sliderSettings.NXTmailbox = s.NXTmailbox;
            sliderSettings.EV3mailbox = s.EV3mailbox;
            sliderSettings.mailbox = s.mailbox;
            sliderSettings.ports = s.ports;
            sliderSettings.direction = s.direction;
            return slider;
        }
        if (saved instanceof Savefile.Savejoystick)
        {
            Savefile.Savejoystick s = (Savefile.Savejoystick) saved;
            Joystick joystick = new Joystick(this);
            Joystick.JoystickSettings joystickSettings = joystick.joystickSettings;
            // The joystick keeps two independent sets of settings, one per axis, each resolving
            // its own device.
            joystickSettings.Xrange = s.rangex;
            joystickSettings.Xdevice = restoredevice(s.devicex);
            joystickSettings.XNXTmailbox = s.NXTmailboxx;
            joystickSettings.XEV3mailbox = s.EV3mailboxx;
            joystickSettings.Xmailbox = s.mailboxx;
            joystickSettings.Xports = s.portsx;
            joystickSettings.Xdirection = s.directionx;
            joystickSettings.Yrange = s.rangey;
            joystickSettings.Ydevice = restoredevice(s.devicey);
            joystickSettings.YNXTmailbox = s.NXTmailboxy;
            joystickSettings.YEV3mailbox = s.EV3mailboxy;
            joystickSettings.Ymailbox = s.mailboxy;
            joystickSettings.Yports = s.portsy;
            joystickSettings.Ydirection = s.directiony;
            return joystick;
        }
        if (saved instanceof Savefile.Savebutton)
        {
            Savefile.Savebutton s = (Savefile.Savebutton) saved;
            Button button = new Button(this);
            Button.ButtonSettings buttonSettings = button.buttonSettings;
            buttonSettings.power = s.power;
            buttonSettings.device = restoredevice(s.device);
            buttonSettings.NXTmailbox = s.NXTmailbox;
            buttonSettings.EV3mailbox = s.EV3mailbox;
            buttonSettings.mailbox = s.mailbox;
            buttonSettings.ports = s.ports;
            buttonSettings.direction = s.direction;
            buttonSettings.toggle = s.toggle;
            return button;
        }
        if (saved instanceof Savefile.Savecolorsensor)
        {
            Savefile.Savecolorsensor s = (Savefile.Savecolorsensor) saved;
            Colorsensor colorsensor = new Colorsensor(this);
            colorsensor.colorsensorSettings.device = restoredevice(s.device);
            colorsensor.colorsensorSettings.port = s.port;
            colorsensor.colorsensorSettings.mode = s.mode;
            return colorsensor;
        }
        Savefile.Savemailbox s = (Savefile.Savemailbox) saved;
        Mailbox mailbox = new Mailbox(this);
        Mailbox.MailboxSettings mailboxSettings = mailbox.mailboxSettings;
        mailboxSettings.device = restoredevice(s.device);
        mailboxSettings.NXTmailbox = s.NXTmailbox;
        mailboxSettings.EV3mailbox = s.EV3mailbox;
        mailboxSettings.mode = s.mode;
        mailboxSettings.orientation = s.orientation;
        // Of the restored kinds, only the mailbox has Settingschanged called after its settings
        // are filled in.
        mailbox.Settingschanged();
        return mailbox;
    }

    /**
     * The restored device of that name and type, else a plain Device.
     */
    Device restoredevice(Savefile.Savedev savedev)
    {
        // Returns the first device matching both name and type; of two devices with the same name
        // and type, the earlier one is used.
        for (Device device : devices)
            if (device.devicename.equals(savedev.name) && device.type == savedev.type)
                return device;
        // A control whose device is no longer in the list gets a plain Device.
        return new Device();
    }
}
