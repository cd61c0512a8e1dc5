/*
 * Captures a controller layout as Serializable objects. The constructor copies each device's name
 * and type into a Savedev, and each page into a Savepage holding one record per placed control.
 * Each control record copies that control's settings and its position into a SerializableRect,
 * because android.graphics.Rect is Parcelable rather than Serializable; getrect rebuilds a Rect
 * from it. The nested classes are inner classes, so serializing any of them also writes the
 * enclosing Savefile.
 */
package com.torsanor.mindstormscustomcontroller;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;

public class Savefile implements Serializable
{
    ArrayList<Savedev> devlist = new ArrayList<>();
    ArrayList<Savepage> pagelist = new ArrayList<>();
    int count;

    public Savefile(ArrayList<Device> devicelist, ArrayList<Page> pagelist, int count)
    {
        this.count = count;
        for(Device device : devicelist)
        {
            // Only the name and type are stored, not the socket or listeners of the live device.
            devlist.add(new Savedev(device.devicename,device.type));
        }
        for(Page page : pagelist)
        {
            this.pagelist.add(new Savepage(page));
        }
    }
    public class Savepage implements Serializable
    {
        ArrayList<Savecontrolview> controlviewlist = new ArrayList<>();

        public Savepage(Page page)
        {
            for(ControlView controlView : page.grid.Viewslist)
            {
                // Controls whose position is null are not saved.
                if(controlView.position != null) {
                    // A control that is none of these five types is left out of the saved page.
                    if (controlView instanceof Slider) {
                        controlviewlist.add(new Saveslider((Slider) controlView));
                    }
                    if (controlView instanceof Joystick) {
                        controlviewlist.add(new Savejoystick((Joystick) controlView));
                    }
                    if (controlView instanceof Button) {
                        controlviewlist.add(new Savebutton((Button) controlView));
                    }
                    if (controlView instanceof Colorsensor) {
                        controlviewlist.add(new Savecolorsensor((Colorsensor) controlView));
                    }
                    if (controlView instanceof Mailbox) {
                        controlviewlist.add(new Savemailbox((Mailbox) controlView));
                    }
                }
            }
        }

    }
    /**
     * Base record; each subclass constructor fills pos.
     */
    public class Savecontrolview implements Serializable
    {
        public SerializableRect pos;
    }

    /**
     * Copies sliderSettings field by field; the device becomes a new Savedev rather than a
     * reference to the live Device.
     */
    public class Saveslider extends Savecontrolview implements Serializable
    {
        public int range;
        public Savedev device;
        public int NXTmailbox;
        public String EV3mailbox;
        public boolean mailbox;
        public int ports = 0;
        public boolean direction;

        public Saveslider(Slider slider)
        {
            pos = new SerializableRect(slider.position);
            range = slider.sliderSettings.range;
            // sliderSettings.device must not be null here, or saving throws.
            device = new Savedev(slider.sliderSettings.device.devicename, slider.sliderSettings.device.type);
            NXTmailbox = slider.sliderSettings. NXTmailbox;
            EV3mailbox = slider.sliderSettings. EV3mailbox;
            mailbox = slider.sliderSettings.mailbox;
            ports = slider.sliderSettings.ports;
            direction = slider.sliderSettings.direction;
        }
    }
    /**
     * Holds the same fields as Saveslider twice, once for the X axis and once for the Y axis, each
     * with its own device.
     */
    public class Savejoystick extends Savecontrolview implements Serializable
    {
        public int rangex;
        public Savedev devicex;
        public int NXTmailboxx;
        public String EV3mailboxx;
        public boolean mailboxx;
        public int portsx = 0;
        public boolean directionx;

        public int rangey;
        public Savedev devicey;
        public int NXTmailboxy;
        public String EV3mailboxy;
        public boolean mailboxy;
        public int portsy = 0;
        public boolean directiony;

        public Savejoystick(Joystick joystick)
        {
            pos = new SerializableRect(joystick.position);
            rangex = joystick.joystickSettings.Xrange;
            devicex = new Savedev(joystick.joystickSettings.Xdevice.devicename, joystick.joystickSettings.Xdevice.type);
            NXTmailboxx = joystick.joystickSettings.XNXTmailbox;
            EV3mailboxx = joystick.joystickSettings.XEV3mailbox;
            mailboxx = joystick.joystickSettings.Xmailbox;
            portsx = joystick.joystickSettings.Xports;
            directionx = joystick.joystickSettings.Xdirection;

            rangey = joystick.joystickSettings.Yrange;
            devicey = new Savedev(joystick.joystickSettings.Ydevice.devicename, joystick.joystickSettings.Ydevice.type);
            NXTmailboxy = joystick.joystickSettings.YNXTmailbox;
            EV3mailboxy = joystick.joystickSettings.YEV3mailbox;
            mailboxy = joystick.joystickSettings.Ymailbox;
            portsy = joystick.joystickSettings.Yports;
            directiony = joystick.joystickSettings.Ydirection;
        }
    }
    /**
     * Like Saveslider, but with power in place of range and an extra toggle flag.
     */
    public class Savebutton extends Savecontrolview implements Serializable
    {
        public int power;
        public Savedev device;
        public int NXTmailbox;
        public String EV3mailbox;
        public boolean mailbox;
        public int ports = 0;
        public boolean direction;
        public boolean toggle;

        public Savebutton(Button button)
        {
            pos = new SerializableRect(button.position);
            power = button.buttonSettings.power;
            device = new Savedev(button.buttonSettings.device.devicename, button.buttonSettings.device.type);
            NXTmailbox = button.buttonSettings. NXTmailbox;
            EV3mailbox = button.buttonSettings. EV3mailbox;
            mailbox = button.buttonSettings.mailbox;
            ports = button.buttonSettings.ports;
            direction = button.buttonSettings.direction;
            toggle = button.buttonSettings.toggle;
        }
    }
    /**
     * Keeps only the device, port and mode.
     */
    public class Savecolorsensor extends Savecontrolview implements Serializable
    {
        public Savedev device;
        public int port;
        public int mode;

        public Savecolorsensor(Colorsensor colorsensor)
        {
            pos = new SerializableRect(colorsensor.position);
            device = new Savedev(colorsensor.colorsensorSettings.device.devicename, colorsensor.colorsensorSettings.device.type);
            mode = colorsensor.colorsensorSettings.mode;
            port = colorsensor.colorsensorSettings.port;
        }
    }
    /**
     * Keeps both the numbered NXT box and the EV3 box name, along with the mode and orientation.
     */
    public class Savemailbox extends Savecontrolview implements Serializable
    {
        public Savedev device;
        public int NXTmailbox;
        public String EV3mailbox;
        public int mode;
        public int orientation;


        public Savemailbox(Mailbox mailbox)
        {
            pos = new SerializableRect(mailbox.position);
            device = new Savedev(mailbox.mailboxSettings.device.devicename, mailbox.mailboxSettings.device.type);
            NXTmailbox = mailbox.mailboxSettings. NXTmailbox;
            EV3mailbox = mailbox.mailboxSettings. EV3mailbox;
            mode = mailbox.mailboxSettings.mode;
            orientation = mailbox.mailboxSettings.orientation;
        }
    }
    public class SerializableRect implements Serializable
    {
        int left;

        int top;
        int right;
        int bottom;

        public SerializableRect(Rect rect)
        {
            left = rect.left;
            top = rect.top;
            right = rect.right;
            bottom = rect.bottom;
        }
        /**
         * Returns a new Rect on each call, so callers can change it without altering the saved
         * edges.
         */
        public Rect getrect()
        {
            return new Rect(left, top, right, bottom);

        }
    }
    /**
     * Stores the device name and its type code, e.g. NXT_2 as set by the NXT constructor.
     */
    public class Savedev implements Serializable
    {
        String name;
        int type;

        public Savedev(String name, int type)
        {
            this.name = name;
            this.type = type;
        }
    }
}
