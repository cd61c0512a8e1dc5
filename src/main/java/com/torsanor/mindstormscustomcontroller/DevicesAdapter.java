/*
 * Fills a list view with one row per entry in the shared devices list, showing the device's name,
 * a type logo, a connect switch, a progress spinner and a remove button. Removing a device first
 * scans every page's grid for sliders bound to that exact device. If any exist, the user must
 * confirm in a dialog, and those sliders are then rebound before the entry goes. Either way the
 * entry is dropped, the settings object gets the updated list and the view redraws. Toggling the
 * switch hides it behind the spinner until the EV3 or NXT connect callback reports the outcome.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class DevicesAdapter extends BaseAdapter
{
    /**
     * Held by reference, so removals made here also change the caller's list.
     */
    ArrayList<Device> devices;
    /**
     * Pages whose grids are searched for sliders that still point at a device being removed.
     */
    ArrayList<Page> pages;
    Context context;
    Settings settings;

    public DevicesAdapter(Context context, ArrayList<Device> devices, ArrayList<Page> pages, Settings settings)
    {
        this.devices = devices;
        this.pages = pages;
        this.context = context;
        this.settings = settings;
    }

    @Override
    public int getCount()
    {
        return devices.size();
    }

    @Override
    public Object getItem(int i)
    {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The id is the row position, so ids shift whenever an earlier device is removed.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup)
    {
        // Inflates only when the list view offers no recycled row; the parent is passed for layout
        // parameters without attaching the row to it.
        if (view == null)
        {
            view = LayoutInflater.from(context).inflate(R.layout.list_view_item_device, viewGroup, false);
        }

        final Device currentdevice = (Device) getItem(i);

        TextView textView1 = view.findViewById(R.id.listitemtext1);
        ImageView imageview = view.findViewById(R.id.listitemimage);
        // Wraps the row's switch; the connect callbacks below use the wrapper's visibility and
        // silent check calls.
        final BetterSwitch switchconnect = new BetterSwitch(context, (Switch) view.findViewById(R.id.listitemswitchconnect));
        android.widget.Button buttonremove = view.findViewById(R.id.listitemremovebutton);
        final ProgressBar progressBar = view.findViewById(R.id.listitemprogressconnect);

        textView1.setText(currentdevice.devicename);

        // Only the two known types set a logo; for any other type the image view is left as it
        // was.
        if (currentdevice.type == Device.NXT_2)
        {
            imageview.setImageResource(R.drawable.nxt_logo_transparant);
        }
        if (currentdevice.type == Device.EV3_2)
        {
            imageview.setImageResource(R.drawable.ev3_logo_transparent);
        }

        buttonremove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Collects sliders on every page whose settings refer to this same device object;
                // the match is by identity, not equality.
                final ArrayList<ControlView> controlViews = new ArrayList<>();
                for (Page page : pages)
                {
                    for (ControlView controlView : page.grid.Viewslist)
                    {
                        if (controlView instanceof Slider)
                        {
                            if (currentdevice == ((Slider) controlView).sliderSettings.device)
                            {
                                controlViews.add(controlView);
                            }
                        }
                    }
                }

                // With at least one bound slider, removal waits for confirmation; with none, the
                // else branch removes the device at once.
                if(controlViews.size() > 0)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(view.getRootView().getContext(), R.style.MyAlertDialogStyle);

                    alert.setTitle("Warning");
                    alert.setMessage("'" + currentdevice.devicename + "' is still in use. Do you want to remove it?");

                    alert.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Each affected slider gets a new Device and its displayed info is
                            // refreshed from its settings, so no slider keeps the removed object.
                            for (ControlView controlView : controlViews)
                            {
                                if (controlView instanceof Slider)
                                {
                                    ((Slider) controlView).sliderSettings.device = new Device();
                                    controlView.SetInfo(((Slider) controlView).sliderSettings.GetInfo());
                                }
                            }

                            // Removes the position captured when this row was bound, hands the new
                            // list to settings, then redraws.
                            devices.remove(i);
                            settings.updatedevices(devices);
                            notifyDataSetChanged();
                        }
                    });

                    // Cancel leaves both the device and its sliders untouched.
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    alert.show();
                }
                else
                {
                    devices.remove(i);
                    settings.updatedevices(devices);
                    notifyDataSetChanged();
                }
            }
        });

        switchconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // b is the state the user asked for, true to connect and false to disconnect; the
                // spinner shows until a callback restores the switch.
                switchconnect.betterSetVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                if (currentdevice instanceof EV3)
                {
                    ((EV3) currentdevice).Connect(b, new EV3.OnConnect()
                    {
                        @Override
                        public void onConnect(boolean Connected)
                        {
                            switchconnect.betterSetVisibility(View.VISIBLE);
                            // The switch is set to the reported outcome, so a failed connect flips
                            // it back without re-entering this listener.
                            switchconnect.silentlySetChecked(Connected);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
                // The two type checks are independent; a device that is neither EV3 nor NXT leaves
                // the switch hidden and the spinner showing.
                if (currentdevice instanceof NXT)
                {
                    ((NXT) currentdevice).Connect(b, new NXT.OnConnect()
                    {
                        @Override
                        public void onConnect(boolean Connected)
                        {
                            switchconnect.betterSetVisibility(View.VISIBLE);
                            switchconnect.silentlySetChecked(Connected);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

            }
        });

        return view;
    }
}
