/*
 * Builds an editing form for one on-screen control and copies what the user enters back into that
 * control's settings object. updatedevices supplies the device list first. loadsettings then
 * inflates the layout matching the control's class (slider, joystick, button, color sensor or
 * mailbox) into this scroll view, fills the widgets from the settings, and attaches listeners that
 * write the device, mailbox name or number, mailbox-or-direct choice and mode switches into the
 * settings as they change. unloadsettings later reads the remaining values from the widgets by id,
 * pushes the settings' info to the control with SetInfo, and removes the form. The two calls must
 * pair up on the same control, because unloadsettings finds its widgets in the layout that
 * loadsettings inflated.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A scroll view that hosts one settings form at a time. The form's widgets live only in
 * loadsettings' locals and its listeners, so the only state kept between calls is in the four
 * fields below and in the edited control's own settings object.
 */
public class Settings extends ScrollView {

    /**
     * Control being edited. loadsettings sets it and unloadsettings reads it to take the same
     * instanceof branch, so both calls must see the same object.
     */
    ControlView controlView;
    /**
     * Devices offered in the spinners, in spinner order. A selected position pos becomes a device
     * through devices.get(pos), and a stored device becomes a position through devices.indexOf. It
     * is null until updatedevices is called.
     */
    ArrayList<Device> devices;
    /**
     * Names shown in the spinners, in the same order as devices, so position i names
     * devices.get(i). The list object is never replaced: updatedevices clears and refills it, and
     * every adapter in loadsettings is built over it, except the color sensor's filtered copy.
     */
    ArrayList<String> devicenames = new ArrayList<>();
    /**
     * Context captured in the constructor. It is used to inflate each form and to build the
     * BetterSwitch wrappers.
     */
    Context context;

    /**
     * Two-argument constructor, as used when the view is inflated from XML. devices starts null,
     * and controlView starts null until loadsettings runs.
     */
    public Settings(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Replaces the device list and rebuilds the parallel name list. Call it before loadsettings,
     * because the spinner listeners index into devices and the color sensor branch walks it.
     * Example: devices [A, B] named "x" and "y" give devicenames ["x", "y"]. Duplicate names are
     * kept as separate entries, so positions still line up.
     */
    public void updatedevices(ArrayList<Device> devices)
    {
        this.devices = devices;
        // Cleared first so that names from an earlier device list never remain alongside the new
        // ones.
        devicenames.clear();
        for (Device d : devices)
            devicenames.add(d.devicename);
    }

    /**
     * Inflates the form for the control's class into this view and wires it up. The five
     * instanceof checks run one after another, and each matching branch inflates its own layout,
     * so a control that matches none leaves the view empty. In each branch the widgets are looked
     * up right after inflation, the mailbox field is shaped and filled before its text watcher is
     * attached, and the remaining widgets are set from the settings once all listeners exist.
     */
    public void loadsettings(ControlView controlView)
    {
        // Remembered so that unloadsettings can repeat the same instanceof dispatch on the same
        // control.
        this.controlView = controlView;

        // Slider form: one device spinner, a mailbox field, the mailbox/direct switch pair with
        // their frame groups, a range field, a direction switch and four port check boxes.
        if (controlView instanceof Slider)
        {
            final Slider slider = (Slider)controlView;
            // The listeners below close over this settings object and write into it directly, so
            // device and mailbox edits reach the slider as they happen, not only when
            // unloadsettings runs.
            final Slider.SliderSettings settings = slider.sliderSettings;

            // Inflating with this view as the root attaches the form as its child, which is why
            // the findViewById calls that follow find the form's widgets.
            LayoutInflater.from(context).inflate(R.layout.settingsslider, this);
            final Spinner spinner = findViewById(R.id.setslispinner);
            final TextView mailbox = findViewById(R.id.setslimailbox);
            final TextView range = findViewById(R.id.setslirange);
            final Switch ms = findViewById(R.id.setsliswitchmailbox);
            final Switch ds = findViewById(R.id.setsliswitchdirect);
            // The raw switches are wrapped so that the listeners can call silentlySetChecked. The
            // wrappers, not the raw switches, receive the listeners below.
            final BetterSwitch mailboxswitch = new BetterSwitch(context, ms);
            final BetterSwitch directswitch = new BetterSwitch(context, ds);
            final CheckBox checka = findViewById(R.id.setslichecka);
            final CheckBox checkb = findViewById(R.id.setslicheckb);
            final CheckBox checkc = findViewById(R.id.setslicheckc);
            final CheckBox checkd = findViewById(R.id.setslicheckd);
            final Switch directionswitch = findViewById(R.id.setslidirection);
            final Framegroup framedirect = findViewById(R.id.setslidirectgroup);
            final Framegroup framemailbox = findViewById(R.id.setslimailboxgroup);

            // The adapter shows devicenames, so the spinner's positions are indexes into devices.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, devicenames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // The field is shaped for the current device before the watcher exists. An EV3_2
            // device gets a text name of up to 12 characters and an NXT_2 device gets a number of
            // up to 2 digits. A device of neither type leaves the field as the layout made it.
            if (settings.device.type == Device.EV3_2) {
                mailbox.setInputType(InputType.TYPE_CLASS_TEXT);
                mailbox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                mailbox.setText(settings.EV3mailbox);
            }
            if (settings.device.type == Device.NXT_2) {
                mailbox.setInputType(InputType.TYPE_CLASS_NUMBER);
                mailbox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                mailbox.setText(String.valueOf(settings.NXTmailbox));
            }

            // Writes the field into the settings on every change rather than at unload, which is
            // why unloadsettings never reads the mailbox field.
            mailbox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = s.toString();

                    // NXT mailbox numbers are held to the range 1 to 10. For example, "0" is
                    // rewritten to "1", "25" to "10", and "7" is stored as 7 unchanged. An empty
                    // field stores 1 without being rewritten, so it stays empty while the user
                    // types.
                    if (settings.device.type == Device.NXT_2) {
                        int mb = text.equals("") ? 1 : Integer.valueOf(text);
                        if (mb < 1) {
                            mb = 1;
                            // Calling setText from inside onTextChanged runs this watcher again on
                            // the new text. That second pass parses a value within range and
                            // stores the same clamped number.
                            mailbox.setText(String.valueOf(mb));
                        }
                        if (mb > 10) {
                            mb = 10;
                            mailbox.setText(String.valueOf(mb));
                        }
                        // Only the NXT number is stored here. The EV3 name held in EV3mailbox is
                        // left as it was, so switching device type and back restores each type's
                        // previous value.
                        settings.NXTmailbox = mb;
                    }

                    // This branch tests instanceof EV3 while the branch above tests type NXT_2, so a
                    // device matching neither leaves both stored mailboxes untouched. Empty input
                    // stores "nameless" while the field itself stays empty.
                    if (settings.device instanceof EV3)
                    {
                        if (text.equals(""))
                            text = "nameless";
                        settings.EV3mailbox = text;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Choosing a device stores it, then reshapes the field and loads that type's stored
            // mailbox. This setText goes through the watcher above, which writes the shown value
            // back into the same stored field and clamps an NXT number to 1 to 10 on the way.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    // pos indexes devices directly, because the adapter lists devicenames in the
                    // same order.
                    settings.device = devices.get(pos);

                    if (settings.device.type == Device.EV3_2) {
                        mailbox.setInputType(InputType.TYPE_CLASS_TEXT);
                        mailbox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                        mailbox.setText(settings.EV3mailbox);
                    }
                    if (settings.device.type == Device.NXT_2) {
                        mailbox.setInputType(InputType.TYPE_CLASS_NUMBER);
                        mailbox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                        mailbox.setText(String.valueOf(settings.NXTmailbox));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Moves the spinner to the stored device. When the spinner reports that selection, the
            // listener above stores the same device again and reloads the mailbox field for its
            // type.
            if (settings.device != null & devices != null)
                spinner.setSelection(devices.indexOf(settings.device), true);

            // The two switches act as one choice. Whichever is flipped, both end in opposite
            // states, only the matching frame group is enabled, and settings.mailbox records
            // whether mailbox mode is on.
            mailboxswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mailboxswitch.silentlySetChecked(isChecked);
                    directswitch.silentlySetChecked(!isChecked);
                    framemailbox.Enable(isChecked);
                    framedirect.Enable(!isChecked);

                    settings.mailbox = isChecked;
                }
            });

            directswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Inverted so that isChecked means mailbox mode from here on, letting the rest
                    // mirror the mailbox switch's listener. Example: turning direct on gives
                    // false, so mailbox goes off, direct stays on, the direct group is enabled and
                    // settings.mailbox becomes false.
                    isChecked = !isChecked;
                    mailboxswitch.silentlySetChecked(isChecked);
                    directswitch.silentlySetChecked(!isChecked);
                    framemailbox.Enable(isChecked);
                    framedirect.Enable(!isChecked);

                    settings.mailbox = isChecked;
                }
            });

            // These widgets are filled last, after every listener exists. Range, direction and
            // ports have no listeners and are only read back in unloadsettings.
            range.setText(String.valueOf(settings.range));
            // The switch pair and frame groups are set directly from settings.mailbox rather than
            // by flipping a switch, so they start consistent with the stored choice.
            mailboxswitch.silentlySetChecked(settings.mailbox);
            directswitch.silentlySetChecked(!settings.mailbox);
            framemailbox.Enable(settings.mailbox);
            framedirect.Enable(!settings.mailbox);
            directionswitch.setChecked(settings.direction);
            // ports is a bit set with one bit per check box: 1 for a, 2 for b, 4 for c and 8 for
            // d. Example: ports 5 (binary 0101) checks a and c and leaves b and d clear.
            // unloadsettings rebuilds 5 from the same boxes.
            checka.setChecked((settings.ports & 1) == 1);
            checkb.setChecked((settings.ports & 2) == 2);
            checkc.setChecked((settings.ports & 4) == 4);
            checkd.setChecked((settings.ports & 8) == 8);
        }

        // Joystick form: the slider's controls appear twice in one layout, once for the X axis and
        // once for the Y axis. Each axis writes only to its own X- or Y-prefixed fields in the
        // shared settings object.
        if (controlView instanceof Joystick)
        {
            final Joystick joystick = (Joystick)controlView;
            final Joystick.JoystickSettings settings = joystick.joystickSettings;

            // Both axes share one layout, so it is inflated once. The Y widgets are looked up
            // after the X axis is fully wired.
            LayoutInflater.from(context).inflate(R.layout.settingsjoystick, this);

            final Spinner spinnerx = findViewById(R.id.setjoyxspinner);
            final TextView mailboxx = findViewById(R.id.setjoyxmailbox);
            final TextView rangex = findViewById(R.id.setjoyxrange);
            final Switch msx = findViewById(R.id.setjoyxswitchmailbox);
            final Switch dsx = findViewById(R.id.setjoyxswitchdirect);
            final BetterSwitch mailboxswitchx = new BetterSwitch(context, msx);
            final BetterSwitch directswitchx = new BetterSwitch(context, dsx);
            final CheckBox checkax = findViewById(R.id.setjoyxchecka);
            final CheckBox checkbx = findViewById(R.id.setjoyxcheckb);
            final CheckBox checkcx = findViewById(R.id.setjoyxcheckc);
            final CheckBox checkdx = findViewById(R.id.setjoyxcheckd);
            final Switch directionswitchx = findViewById(R.id.setjoyxdirection);
            final Framegroup framedirectx = findViewById(R.id.setjoyxdirectgroup);
            final Framegroup framemailboxx = findViewById(R.id.setjoyxmailboxgroup);

            ArrayAdapter<String> adapterx = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, devicenames);
            adapterx.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerx.setAdapter(adapterx);

            // The field is shaped as in the slider, but driven by the X device's type, and it
            // loads the X mailbox values.
            if (settings.Xdevice.type == Device.EV3_2) {
                mailboxx.setInputType(InputType.TYPE_CLASS_TEXT);
                mailboxx.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                mailboxx.setText(settings.XEV3mailbox);
            }
            if (settings.Xdevice.type == Device.NXT_2) {
                mailboxx.setInputType(InputType.TYPE_CLASS_NUMBER);
                mailboxx.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                mailboxx.setText(String.valueOf(settings.XNXTmailbox));
            }

            mailboxx.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = s.toString();

                    // Same 1 to 10 clamp as the slider, stored in XNXTmailbox. For example, "12"
                    // is rewritten to "10".
                    if (settings.Xdevice.type == Device.NXT_2) {
                        int mb = text.equals("") ? 1 : Integer.valueOf(text);
                        if (mb < 1) {
                            mb = 1;
                            mailboxx.setText(String.valueOf(mb));
                        }
                        if (mb > 10) {
                            mb = 10;
                            mailboxx.setText(String.valueOf(mb));
                        }
                        settings.XNXTmailbox = mb;
                    }

                    if (settings.Xdevice instanceof EV3)
                    {
                        if (text.equals(""))
                            text = "nameless";
                        settings.XEV3mailbox = text;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The X spinner maps its position into devices and reloads the X mailbox field for the
            // chosen type. The Y settings are untouched.
            spinnerx.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    settings.Xdevice = devices.get(pos);

                    if (settings.Xdevice.type == Device.EV3_2) {
                        mailboxx.setInputType(InputType.TYPE_CLASS_TEXT);
                        mailboxx.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                        mailboxx.setText(settings.XEV3mailbox);
                    }
                    if (settings.Xdevice.type == Device.NXT_2) {
                        mailboxx.setInputType(InputType.TYPE_CLASS_NUMBER);
                        mailboxx.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                        mailboxx.setText(String.valueOf(settings.XNXTmailbox));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Selects the stored X device. The listener then restores it and reloads the X field.
            if (settings.Xdevice != null & devices != null)
                spinnerx.setSelection(devices.indexOf(settings.Xdevice), true);

            // Same paired-switch rule as the slider, applied to the X frame groups and the
            // Xmailbox flag.
            mailboxswitchx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mailboxswitchx.silentlySetChecked(isChecked);
                    directswitchx.silentlySetChecked(!isChecked);
                    framemailboxx.Enable(isChecked);
                    framedirectx.Enable(!isChecked);

                    settings.Xmailbox = isChecked;
                }
            });

            directswitchx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Inverted so that isChecked means mailbox mode, as in the slider. The stored
                    // flag is Xmailbox.
                    isChecked = !isChecked;
                    mailboxswitchx.silentlySetChecked(isChecked);
                    directswitchx.silentlySetChecked(!isChecked);
                    framemailboxx.Enable(isChecked);
                    framedirectx.Enable(!isChecked);

                    settings.Xmailbox = isChecked;
                }
            });

            // X values are written after the X listeners are attached. Range, direction and ports
            // are read back only at unload.
            rangex.setText(String.valueOf(settings.Xrange));
            mailboxswitchx.silentlySetChecked(settings.Xmailbox);
            directswitchx.silentlySetChecked(!settings.Xmailbox);
            framemailboxx.Enable(settings.Xmailbox);
            framedirectx.Enable(!settings.Xmailbox);
            directionswitchx.setChecked(settings.Xdirection);
            // Xports uses the slider's bit layout: 1, 2, 4 and 8 for boxes a to d.
            checkax.setChecked((settings.Xports & 1) == 1);
            checkbx.setChecked((settings.Xports & 2) == 2);
            checkcx.setChecked((settings.Xports & 4) == 4);
            checkdx.setChecked((settings.Xports & 8) == 8);

            // The Y axis repeats the X wiring with Y widgets and Y fields. None of its listeners
            // touch an X field, so each axis can name a different device and mailbox.
            final Spinner spinnery = findViewById(R.id.setjoyyspinner);
            final TextView mailboxy = findViewById(R.id.setjoyymailbox);
            final TextView rangey = findViewById(R.id.setjoyyrange);
            final Switch msy = findViewById(R.id.setjoyyswitchmailbox);
            final Switch dsy = findViewById(R.id.setjoyyswitchdirect);
            final BetterSwitch mailboxswitchy = new BetterSwitch(context, msy);
            final BetterSwitch directswitchy = new BetterSwitch(context, dsy);
            final CheckBox checkay = findViewById(R.id.setjoyychecka);
            final CheckBox checkby = findViewById(R.id.setjoyycheckb);
            final CheckBox checkcy = findViewById(R.id.setjoyycheckc);
            final CheckBox checkdy = findViewById(R.id.setjoyycheckd);
            final Switch directionswitchy = findViewById(R.id.setjoyydirection);
            final Framegroup framedirecty = findViewById(R.id.setjoyydirectgroup);
            final Framegroup framemailboxy = findViewById(R.id.setjoyymailboxgroup);

            ArrayAdapter<String> adaptery = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, devicenames);
            adaptery.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnery.setAdapter(adaptery);

            if (settings.Ydevice.type == Device.EV3_2) {
                mailboxy.setInputType(InputType.TYPE_CLASS_TEXT);
                mailboxy.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                mailboxy.setText(settings.YEV3mailbox);
            }
            if (settings.Ydevice.type == Device.NXT_2) {
                mailboxy.setInputType(InputType.TYPE_CLASS_NUMBER);
                mailboxy.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                mailboxy.setText(String.valueOf(settings.YNXTmailbox));
            }

            mailboxy.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = s.toString();

                    if (settings.Ydevice.type == Device.NXT_2) {
                        // Y mailbox numbers are clamped to 1 to 10 like X, independently of the X
                        // value.
                        int mb = text.equals("") ? 1 : Integer.valueOf(text);
                        if (mb < 1) {
                            mb = 1;
                            mailboxy.setText(String.valueOf(mb));
                        }
                        if (mb > 10) {
                            mb = 10;
                            mailboxy.setText(String.valueOf(mb));
                        }
                        settings.YNXTmailbox = mb;
                    }

                    if (settings.Ydevice instanceof EV3)
                    {
                        if (text.equals(""))
                            text = "nameless";
                        settings.YEV3mailbox = text;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            spinnery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    // Stores the Y device only. The X spinner's choice is unaffected.
                    settings.Ydevice = devices.get(pos);

                    if (settings.Ydevice.type == Device.EV3_2) {
                        mailboxy.setInputType(InputType.TYPE_CLASS_TEXT);
                        mailboxy.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                        mailboxy.setText(settings.YEV3mailbox);
                    }
                    if (settings.Ydevice.type == Device.NXT_2) {
                        mailboxy.setInputType(InputType.TYPE_CLASS_NUMBER);
                        mailboxy.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                        mailboxy.setText(String.valueOf(settings.YNXTmailbox));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            if (settings.Ydevice != null & devices != null)
                spinnery.setSelection(devices.indexOf(settings.Ydevice), true);

            mailboxswitchy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mailboxswitchy.silentlySetChecked(isChecked);
                    directswitchy.silentlySetChecked(!isChecked);
                    framemailboxy.Enable(isChecked);
                    framedirecty.Enable(!isChecked);

                    settings.Ymailbox = isChecked;
                }
            });

            directswitchy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Inverted to mean mailbox mode, and stored in Ymailbox.
                    isChecked = !isChecked;
                    mailboxswitchy.silentlySetChecked(isChecked);
                    directswitchy.silentlySetChecked(!isChecked);
                    framemailboxy.Enable(isChecked);
                    framedirecty.Enable(!isChecked);

                    settings.Ymailbox = isChecked;
                }
            });

            rangey.setText(String.valueOf(settings.Yrange));
            mailboxswitchy.silentlySetChecked(settings.Ymailbox);
            directswitchy.silentlySetChecked(!settings.Ymailbox);
            framemailboxy.Enable(settings.Ymailbox);
            framedirecty.Enable(!settings.Ymailbox);
            directionswitchy.setChecked(settings.Ydirection);
            // Yports uses the same bit layout. For example, 12 (binary 1100) checks c and d.
            checkay.setChecked((settings.Yports & 1) == 1);
            checkby.setChecked((settings.Yports & 2) == 2);
            checkcy.setChecked((settings.Yports & 4) == 4);
            checkdy.setChecked((settings.Yports & 8) == 8);
        }

        // Button form: like the slider, but with a power field and a toggle switch in place of the
        // range field.
        if (controlView instanceof Button)
        {
            final Button button = (Button)controlView;
            final Button.ButtonSettings settings = button.buttonSettings;

            LayoutInflater.from(context).inflate(R.layout.settingsbutton, this);
            final Spinner spinner = findViewById(R.id.setbutspinner);
            final TextView mailbox = findViewById(R.id.setbutmailbox);
            final Switch ms = findViewById(R.id.setbutswitchmailbox);
            final Switch ds = findViewById(R.id.setbutswitchdirect);
            final BetterSwitch mailboxswitch = new BetterSwitch(context, ms);
            final BetterSwitch directswitch = new BetterSwitch(context, ds);
            final CheckBox checka = findViewById(R.id.setbutchecka);
            final CheckBox checkb = findViewById(R.id.setbutcheckb);
            final CheckBox checkc = findViewById(R.id.setbutcheckc);
            final CheckBox checkd = findViewById(R.id.setbutcheckd);
            final TextView power = findViewById(R.id.setbutpower);
            final Switch directionswitch = findViewById(R.id.setbutdirection);
            final Switch toggleswitch = findViewById(R.id.setbuttoggle);
            final Framegroup framedirect = findViewById(R.id.setbutdirectgroup);
            final Framegroup framemailbox = findViewById(R.id.setbutmailboxgroup);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, devicenames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // The mailbox field is shaped for the current device type before its watcher is
            // attached, exactly as in the slider.
            if (settings.device.type == Device.EV3_2) {
                mailbox.setInputType(InputType.TYPE_CLASS_TEXT);
                mailbox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                mailbox.setText(settings.EV3mailbox);
            }
            if (settings.device.type == Device.NXT_2) {
                mailbox.setInputType(InputType.TYPE_CLASS_NUMBER);
                mailbox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                mailbox.setText(String.valueOf(settings.NXTmailbox));
            }

            mailbox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = s.toString();

                    // Same NXT clamp as the slider: an empty field stores 1, and values outside 1
                    // to 10 are rewritten to the nearest bound.
                    if (settings.device.type == Device.NXT_2) {
                        int mb = text.equals("") ? 1 : Integer.valueOf(text);
                        if (mb < 1) {
                            mb = 1;
                            mailbox.setText(String.valueOf(mb));
                        }
                        if (mb > 10) {
                            mb = 10;
                            mailbox.setText(String.valueOf(mb));
                        }
                        settings.NXTmailbox = mb;
                    }

                    if (settings.device instanceof EV3)
                    {
                        if (text.equals(""))
                            text = "nameless";
                        settings.EV3mailbox = text;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The device choice is stored and the mailbox field is reloaded for the new type, as
            // in the slider.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    settings.device = devices.get(pos);

                    if (settings.device.type == Device.EV3_2) {
                        mailbox.setInputType(InputType.TYPE_CLASS_TEXT);
                        mailbox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                        mailbox.setText(settings.EV3mailbox);
                    }
                    if (settings.device.type == Device.NXT_2) {
                        mailbox.setInputType(InputType.TYPE_CLASS_NUMBER);
                        mailbox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                        mailbox.setText(String.valueOf(settings.NXTmailbox));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Restores the spinner to the stored device, whose listener then refreshes the mailbox
            // field.
            if (settings.device != null & devices != null)
                spinner.setSelection(devices.indexOf(settings.device), true);

            // The mailbox and direct switches are kept opposite, and settings.mailbox follows the
            // mailbox switch.
            mailboxswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mailboxswitch.silentlySetChecked(isChecked);
                    directswitch.silentlySetChecked(!isChecked);
                    framemailbox.Enable(isChecked);
                    framedirect.Enable(!isChecked);

                    settings.mailbox = isChecked;
                }
            });

            directswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Inverted so that isChecked means mailbox mode, matching the listener above.
                    isChecked = !isChecked;
                    mailboxswitch.silentlySetChecked(isChecked);
                    directswitch.silentlySetChecked(!isChecked);
                    framemailbox.Enable(isChecked);
                    framedirect.Enable(!isChecked);

                    settings.mailbox = isChecked;
                }
            });

            // Clamps power to 0 to 100 when an editor action arrives, e.g. "-5" becomes "0" and
            // "150" becomes "100". The second check parses the text again, so it sees the result
            // of the first rewrite; an empty field is left empty. Returning false leaves the action
            // to its default handling.
            power.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (numberof(power, 0) < 0)
                        power.setText("0");
                    if (numberof(power, 0) > 100)
                        power.setText("100");
                    return false;
                }
            });

            // Initial values are written after all listeners are attached. The power value is
            // shown as stored and is clamped only when an editor action arrives.
            mailboxswitch.silentlySetChecked(settings.mailbox);
            directswitch.silentlySetChecked(!settings.mailbox);
            framemailbox.Enable(settings.mailbox);
            framedirect.Enable(!settings.mailbox);
            power.setText(String.valueOf(settings.power));
            directionswitch.setChecked(settings.direction);
            // Toggle and direction have no listeners, so they are only read back in
            // unloadsettings.
            toggleswitch.setChecked(settings.toggle);
            // Same ports bit layout: 1, 2, 4 and 8 for boxes a to d.
            checka.setChecked((settings.ports & 1) == 1);
            checkb.setChecked((settings.ports & 2) == 2);
            checkc.setChecked((settings.ports & 4) == 4);
            checkd.setChecked((settings.ports & 8) == 8);
        }

        // Color sensor form: a spinner limited to EV3_2 devices, three mode switches of which one
        // is meant to be on, and four port check boxes used one at a time.
        if (controlView instanceof Colorsensor)
        {
            // Only devices of type EV3_2 are offered for a color sensor, each once. Each name is
            // checked against every device, and ev3names and ev3devices always grow together.
            ArrayList<String> ev3names = new ArrayList<>();
            // devices matching ev3names entry by entry, so spinner positions map back correctly
            final ArrayList<Device> ev3devices = new ArrayList<>();
            // Example: devicenames ["a", "b"] for devices [A of type EV3_2, B of type NXT_2] give
            // ev3names ["a"] and ev3devices [A]. When two EV3_2 devices share the name "x", the
            // outer loop meets "x" twice. The first pass adds both devices and the second adds
            // nothing.
            for (String s : devicenames) {
                for (Device d : devices) {
                    if (s.equals(d.devicename) && d.type == Device.EV3_2 && !ev3devices.contains(d)) {
                        ev3names.add(s);
                        ev3devices.add(d);
                    }
                }
            }
            final Colorsensor colorsensor = (Colorsensor)controlView;
            final Colorsensor.ColorsensorSettings settings = colorsensor.colorsensorSettings;

            LayoutInflater.from(context).inflate(R.layout.settingscolorsensor, this);
            final Spinner spinner = findViewById(R.id.setcolspinner);
            final Switch refs = findViewById(R.id.setcolswitchreflected);
            final Switch ambs = findViewById(R.id.setcolswitchambient);
            final Switch rgbs = findViewById(R.id.setcolswitchrgb);
            final BetterSwitch reflectedswitch = new BetterSwitch(context, refs);
            final BetterSwitch ambientswitch = new BetterSwitch(context, ambs);
            final BetterSwitch rgbswitch = new BetterSwitch(context, rgbs);
            final CustomCheckBox check1 = findViewById(R.id.setcolcheck1);
            final CustomCheckBox check2 = findViewById(R.id.setcolcheck2);
            final CustomCheckBox check3 = findViewById(R.id.setcolcheck3);
            final CustomCheckBox check4 = findViewById(R.id.setcolcheck4);

            // This adapter lists ev3names, so positions in this spinner index ev3devices, not
            // devices.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, ev3names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    // Only the device is stored. This form has no mailbox field to reshape.
                    settings.device = ev3devices.get(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The stored device is looked up in ev3devices. A device not of type EV3_2 is not in
            // that list.
            if (settings.device != null & devices != null)
                spinner.setSelection(ev3devices.indexOf(settings.device), true);

            // The three mode switches act as one choice with a fallback. Unchecking reflected or
            // ambient moves to RGB mode, and unchecking RGB moves to reflected mode.
            // settings.mode is therefore set to one of the three modes on every change.
            reflectedswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        settings.mode = Colorsensor.ColorsensorSettings.MODE_REFLECT;
                        ambientswitch.silentlySetChecked(false);
                        rgbswitch.silentlySetChecked(false);
                    } else {
                        // Unchecking reflected stores RGB mode and shows the RGB switch on, so the
                        // switches stay in step with settings.mode.
                        settings.mode = Colorsensor.ColorsensorSettings.MODE_RGB;
                        rgbswitch.silentlySetChecked(true);
                        ambientswitch.silentlySetChecked(false);
                        reflectedswitch.silentlySetChecked(false);
                    }
                }
            });

            ambientswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        settings.mode = Colorsensor.ColorsensorSettings.MODE_AMBIENT;
                        reflectedswitch.silentlySetChecked(false);
                        rgbswitch.silentlySetChecked(false);
                    } else {
                        // Unchecking ambient also falls back to RGB, the same as reflected.
                        settings.mode = Colorsensor.ColorsensorSettings.MODE_RGB;
                        rgbswitch.silentlySetChecked(true);
                        ambientswitch.silentlySetChecked(false);
                        reflectedswitch.silentlySetChecked(false);
                    }
                }
            });

            rgbswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        settings.mode = Colorsensor.ColorsensorSettings.MODE_RGB;
                        ambientswitch.silentlySetChecked(false);
                        reflectedswitch.silentlySetChecked(false);
                    } else {
                        // Unchecking RGB is the one case that falls back to reflected instead of
                        // RGB.
                        settings.mode = Colorsensor.ColorsensorSettings.MODE_REFLECT;
                        rgbswitch.silentlySetChecked(false);
                        ambientswitch.silentlySetChecked(false);
                        reflectedswitch.silentlySetChecked(true);
                    }
                }
            });

            // The port boxes work like radio buttons. Checking one clears the other three through
            // the two-argument setChecked. Unchecking one checks a fallback box: check2 when
            // check1 is cleared, and check1 when any of the others is. No listener writes
            // settings.port, which is only stored in unloadsettings.
            check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        check2.setChecked(false, false);
                        check3.setChecked(false, false);
                        check4.setChecked(false, false);
                    } else {
                        check2.setChecked(true);
                    }
                }
            });

            check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        check1.setChecked(false, false);
                        check3.setChecked(false, false);
                        check4.setChecked(false, false);
                    } else {
                        check1.setChecked(true);
                    }
                }
            });

            check3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        check1.setChecked(false, false);
                        check2.setChecked(false, false);
                        check4.setChecked(false, false);
                    } else {
                        check1.setChecked(true);
                    }
                }
            });

            check4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        check1.setChecked(false, false);
                        check2.setChecked(false, false);
                        check3.setChecked(false, false);
                    } else {
                        check1.setChecked(true);
                    }
                }
            });

            // Stored ports 0 to 3 select check1 to check4. Any other stored value checks no box
            // here.
            if (settings.port == 0)
                check1.setChecked(true);
            if (settings.port == 1)
                check2.setChecked(true);
            if (settings.port == 2)
                check3.setChecked(true);
            if (settings.port == 3)
                check4.setChecked(true);
            // The RGB, reflected and ambient modes select the RGB, reflected and ambient switches. They are set
            // on the plain Switch views rather than the BetterSwitch wrappers.
            if (settings.mode == Colorsensor.ColorsensorSettings.MODE_RGB)
                rgbs.setChecked(true);
            if (settings.mode == Colorsensor.ColorsensorSettings.MODE_REFLECT)
                refs.setChecked(true);
            if (settings.mode == Colorsensor.ColorsensorSettings.MODE_AMBIENT)
                ambs.setChecked(true);
        }

        // Mailbox form: a device spinner and mailbox field like the slider, plus a value-type
        // choice of string, integer or bool and an orientation switch. Every value here is written
        // by a listener.
        if (controlView instanceof Mailbox)
        {
            // Here mailbox is the control itself, while the text field is named mailboxx.
            final Mailbox mailbox = (Mailbox)controlView;
            final Mailbox.MailboxSettings settings = mailbox.mailboxSettings;

            LayoutInflater.from(context).inflate(R.layout.settingsmailbox, this);

            final TextView mailboxx = findViewById(R.id.setmaimailbox);
            final Spinner spinner = findViewById(R.id.setmaispinner);
            final Switch orisw = findViewById(R.id.setmaiorientation);
            final Switch strsw = findViewById(R.id.setmaistring);
            final Switch intsw = findViewById(R.id.setmaiinteger);
            final Switch boosw = findViewById(R.id.setmaibool);
            final BetterSwitch orientationswitch = new BetterSwitch(context, orisw);
            final BetterSwitch stringswitch = new BetterSwitch(context, strsw);
            final BetterSwitch integerswitch = new BetterSwitch(context, intsw);
            final BetterSwitch boolswitch = new BetterSwitch(context, boosw);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, devicenames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // The field is shaped for the stored device's type, with the same EV3_2 and NXT_2
            // rules as the slider.
            if (settings.device.type == Device.EV3_2) {
                mailboxx.setInputType(InputType.TYPE_CLASS_TEXT);
                mailboxx.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                mailboxx.setText(settings.EV3mailbox);
            }
            if (settings.device.type == Device.NXT_2) {
                mailboxx.setInputType(InputType.TYPE_CLASS_NUMBER);
                mailboxx.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                mailboxx.setText(String.valueOf(settings.NXTmailbox));
            }

            mailboxx.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = s.toString();

                    if (settings.device.type == Device.NXT_2) {
                        // Same clamp as the slider. For example, "15" is rewritten to "10" and
                        // stored as 10.
                        int mb = text.equals("") ? 1 : Integer.valueOf(text);
                        if (mb < 1) {
                            mb = 1;
                            mailboxx.setText(String.valueOf(mb));
                        }
                        if (mb > 10) {
                            mb = 10;
                            mailboxx.setText(String.valueOf(mb));
                        }
                        settings.NXTmailbox = mb;
                    }

                    if (settings.device instanceof EV3)
                    {
                        if (text.equals(""))
                            text = "nameless";
                        settings.EV3mailbox = text;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    settings.device = devices.get(pos);
                    // This is the only spinner listener that also calls the control.
                    // Settingschanged runs right after the device is stored and before the mailbox
                    // field is reshaped.
                    mailbox.Settingschanged();

                    if (settings.device.type == Device.EV3_2) {
                        mailboxx.setInputType(InputType.TYPE_CLASS_TEXT);
                        mailboxx.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                        mailboxx.setText(settings.EV3mailbox);
                    }
                    if (settings.device.type == Device.NXT_2) {
                        mailboxx.setInputType(InputType.TYPE_CLASS_NUMBER);
                        mailboxx.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                        mailboxx.setText(String.valueOf(settings.NXTmailbox));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Restores the stored device in the spinner, which calls Settingschanged again through
            // the listener.
            if (settings.device != null & devices != null)
                spinner.setSelection(devices.indexOf(settings.device), true);

            // The types are string, integer and bool. Unchecking string falls back to
            // integer, and unchecking integer or bool falls back to string, so a type is always
            // selected.
            stringswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        settings.mode = Mailbox.MailboxSettings.MODE_STRING;
                        integerswitch.silentlySetChecked(false);
                        boolswitch.silentlySetChecked(false);
                    } else {
                        settings.mode = Mailbox.MailboxSettings.MODE_INTEGER;
                        stringswitch.silentlySetChecked(false);
                        integerswitch.silentlySetChecked(true);
                        boolswitch.silentlySetChecked(false);
                    }
                }
            });

            // Checking integer stores MODE_INTEGER and clears string and bool. Unchecking it
            // restores string as the selected type.
            integerswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        settings.mode = Mailbox.MailboxSettings.MODE_INTEGER;
                        stringswitch.silentlySetChecked(false);
                        boolswitch.silentlySetChecked(false);
                    } else {
                        settings.mode = Mailbox.MailboxSettings.MODE_STRING;
                        stringswitch.silentlySetChecked(true);
                        integerswitch.silentlySetChecked(false);
                        boolswitch.silentlySetChecked(false);
                    }
                }
            });

            boolswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        settings.mode = Mailbox.MailboxSettings.MODE_BOOL;
                        stringswitch.silentlySetChecked(false);
                        integerswitch.silentlySetChecked(false);
                    } else {
                        settings.mode = Mailbox.MailboxSettings.MODE_STRING;
                        stringswitch.silentlySetChecked(true);
                        integerswitch.silentlySetChecked(false);
                        boolswitch.silentlySetChecked(false);
                    }
                }
            });

            // Orientation is the only value on this form without a fallback, since it is a single
            // on/off choice.
            orientationswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Orientation is vertical when checked and horizontal otherwise.
                    settings.orientation = isChecked?Mailbox.MailboxSettings.MODE_VERTICAL:Mailbox.MailboxSettings.MODE_HORIZONTAL;
                }
            });

            // Initial states are set through the plain Switch views after the listeners are
            // attached. Each type switch is checked exactly when mode equals its constant.
            orisw.setChecked(settings.orientation == Mailbox.MailboxSettings.MODE_VERTICAL) ;
            strsw.setChecked(settings.mode == Mailbox.MailboxSettings.MODE_STRING);
            intsw.setChecked(settings.mode == Mailbox.MailboxSettings.MODE_INTEGER);
            boosw.setChecked(settings.mode == Mailbox.MailboxSettings.MODE_BOOL);
        }
    }

    /**
     * The whole number in a field, or otherwise when it holds none, as when it is cleared.
     */
    static int numberof(TextView field, int otherwise)
    {
        // Integer.valueOf throws NumberFormatException for empty text, a sign alone, non-digits
        // and values beyond int range such as 3000000000, and each of these returns otherwise.
        // Example: "42" gives 42, while "" with otherwise 7 gives 7.
        try {
            return Integer.valueOf(field.getText().toString());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /**
     * Reads back the values that loadsettings left only in the widgets and stores them in the
     * control's settings. It then refreshes the control with SetInfo(GetInfo()) and removes the
     * form. It must follow loadsettings for the same controlView, because every widget is found by
     * id in the form that call inflated.
     */
    public void unloadsettings()
    {
        // Slider: the device, mailbox and mailbox flag were already written by listeners, so only
        // range, ports and direction are read here.
        if (controlView instanceof Slider)
        {
            Slider slider = (Slider)controlView;
            Slider.SliderSettings settings = slider.sliderSettings;

            TextView range = findViewById(R.id.setslirange);
            // An empty or non-numeric range keeps the previous value. For example, empty text with
            // a stored range of 50 leaves 50.
            settings.range = numberof(range, settings.range);

            Switch swdr = findViewById(R.id.setslidirection);

            CheckBox checka = findViewById(R.id.setslichecka);
            CheckBox checkb = findViewById(R.id.setslicheckb);
            CheckBox checkc = findViewById(R.id.setslicheckc);
            CheckBox checkd = findViewById(R.id.setslicheckd);
            // Rebuilds the bit set from the boxes. For example, a and d checked give 1 + 8 = 9.
            settings.ports = (checka.isChecked() ? 1 : 0) +
                    (checkb.isChecked() ? 2 : 0) +
                    (checkc.isChecked() ? 4 : 0) +
                    (checkd.isChecked() ? 8 : 0);

            settings.direction = swdr.isChecked();

            // Runs last in the branch, so the info that GetInfo builds reflects the values just
            // stored.
            controlView.SetInfo(settings.GetInfo());
        }

        // Joystick: each axis is read the same way as the slider, into its own prefixed fields.
        if (controlView instanceof Joystick)
        {
            Joystick joystick = (Joystick)controlView;
            Joystick.JoystickSettings settings = joystick.joystickSettings;

            TextView rangex = findViewById(R.id.setjoyxrange);
            // An unreadable X range keeps the previous Xrange.
            settings.Xrange = numberof(rangex, settings.Xrange);

            Switch swdrx = findViewById(R.id.setjoyxdirection);

            CheckBox checkax = findViewById(R.id.setjoyxchecka);
            CheckBox checkbx = findViewById(R.id.setjoyxcheckb);
            CheckBox checkcx = findViewById(R.id.setjoyxcheckc);
            CheckBox checkdx = findViewById(R.id.setjoyxcheckd);
            // For example, X boxes b and c checked give Xports 2 + 4 = 6.
            settings.Xports = (checkax.isChecked() ? 1 : 0) +
                    (checkbx.isChecked() ? 2 : 0) +
                    (checkcx.isChecked() ? 4 : 0) +
                    (checkdx.isChecked() ? 8 : 0);

            settings.Xdirection = swdrx.isChecked();

            TextView rangey = findViewById(R.id.setjoyyrange);
            // An unreadable Y range keeps the previous Yrange, independently of X.
            settings.Yrange = numberof(rangey, settings.Yrange);

            Switch swdry = findViewById(R.id.setjoyydirection);

            CheckBox checkay = findViewById(R.id.setjoyychecka);
            CheckBox checkby = findViewById(R.id.setjoyycheckb);
            CheckBox checkcy = findViewById(R.id.setjoyycheckc);
            CheckBox checkdy = findViewById(R.id.setjoyycheckd);
            settings.Yports = (checkay.isChecked() ? 1 : 0) +
                    (checkby.isChecked() ? 2 : 0) +
                    (checkcy.isChecked() ? 4 : 0) +
                    (checkdy.isChecked() ? 8 : 0);

            settings.Ydirection = swdry.isChecked();

            // The info is refreshed once, after both axes are stored.
            controlView.SetInfo(settings.GetInfo());
        }
        // Button: power, ports, direction and toggle are read here, and everything else was
        // written by listeners.
        if (controlView instanceof Button)
        {
            Button button = (Button)controlView;
            Button.ButtonSettings settings = button.buttonSettings;

            TextView power = findViewById(R.id.setbutpower);
            // The power value is taken as displayed, and an empty field keeps the last one. The 0
            // to 100 range is applied only by the editor-action listener in loadsettings.
            settings.power = numberof(power, settings.power);

            // Direction and toggle are copied straight from the switches' checked state.
            Switch swdr = findViewById(R.id.setbutdirection);
            Switch swto = findViewById(R.id.setbuttoggle);

            CheckBox checka = findViewById(R.id.setbutchecka);
            CheckBox checkb = findViewById(R.id.setbutcheckb);
            CheckBox checkc = findViewById(R.id.setbutcheckc);
            CheckBox checkd = findViewById(R.id.setbutcheckd);
            // Same bit set as the slider's ports.
            settings.ports = (checka.isChecked() ? 1 : 0) +
                    (checkb.isChecked() ? 2 : 0) +
                    (checkc.isChecked() ? 4 : 0) +
                    (checkd.isChecked() ? 8 : 0);

            settings.direction = swdr.isChecked();
            settings.toggle = swto.isChecked();
            // SetInfo runs last so that the info reflects the new power, ports, direction and
            // toggle.
            controlView.SetInfo(settings.GetInfo());
        }
        // Color sensor: mode is also written by the switch listeners, but port is stored only
        // here.
        if (controlView instanceof Colorsensor)
        {
            Colorsensor colorsensor = (Colorsensor)controlView;
            Colorsensor.ColorsensorSettings settings = colorsensor.colorsensorSettings;

            final Switch refs = findViewById(R.id.setcolswitchreflected);
            final Switch ambs = findViewById(R.id.setcolswitchambient);
            final Switch rgbs = findViewById(R.id.setcolswitchrgb);
            // New wrappers over the same switch views. Only their isChecked is used below.
            final BetterSwitch reflectedswitch = new BetterSwitch(context, refs);
            final BetterSwitch ambientswitch = new BetterSwitch(context, ambs);
            final BetterSwitch rgbswitch = new BetterSwitch(context, rgbs);
            CustomCheckBox check1 = findViewById(R.id.setcolcheck1);
            CustomCheckBox check2 = findViewById(R.id.setcolcheck2);
            CustomCheckBox check3 = findViewById(R.id.setcolcheck3);
            CustomCheckBox check4 = findViewById(R.id.setcolcheck4);

            // If several switches read checked, the later check wins, so ambient beats RGB and RGB
            // beats reflected. If none is checked, mode keeps its value.
            if (reflectedswitch.isChecked())
                settings.mode = Colorsensor.ColorsensorSettings.MODE_REFLECT;
            if (rgbswitch.isChecked())
                settings.mode = Colorsensor.ColorsensorSettings.MODE_RGB;
            if (ambientswitch.isChecked())
                settings.mode = Colorsensor.ColorsensorSettings.MODE_AMBIENT;
            // The same rule applies to the port boxes: the last checked box wins, and with none
            // checked the port keeps its value. For example, check3 alone gives port 2.
            if (check1.isChecked())
                settings.port = 0;
            if (check2.isChecked())
                settings.port = 1;
            if (check3.isChecked())
                settings.port = 2;
            if (check4.isChecked())
                settings.port = 3;

            // Refreshes the control's info after mode and port are stored.
            controlView.SetInfo(settings.GetInfo());
        }
        // Mailbox: nothing is read back, because the listeners already updated the settings. The
        // control's info is refreshed and the control is notified.
        if (controlView instanceof Mailbox)
        {
            Mailbox mailbox = (Mailbox)controlView;
            Mailbox.MailboxSettings settings = mailbox.mailboxSettings;

            controlView.SetInfo(settings.GetInfo());
            // Called after SetInfo, so the control is notified once its info reflects the final
            // settings.
            mailbox.Settingschanged();
        }
        // Removing the form empties the scroll view for the next loadsettings. A ScrollView
        // accepts only one direct child, so inflating a second form on top of this one would fail.
        removeAllViews();
    }
}
