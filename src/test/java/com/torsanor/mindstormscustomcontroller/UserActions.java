package com.torsanor.mindstormscustomcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* What a user does on the screen, and what a brick does on the other end of its socket. */
class UserActions
{
    static MainActivity start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame(activity);
        return activity;
    }

    /* Lays out and draws the screen once, as the system does on each frame. */
    static void frame(MainActivity activity)
    {
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    static void click(MainActivity activity, int id)
    {
        activity.findViewById(id).performClick();
        frame(activity);
    }

    static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /* Edit mode, a tap on the grid to open the drawer, a touch on the dummy of that kind. */
    static ControlView addcontrol(MainActivity activity, int kind)
    {
        if (!activity.editmode)
            click(activity, R.id.editbutton);
        Grid grid = activity.currentpage.grid;
        if (grid.console.isplaced)
            tapgrid(grid);
        tapgrid(grid);
        frame(activity);
        touch(activity.lade.getChildAt(kind), MotionEvent.ACTION_DOWN, 5, 5);
        frame(activity);
        return grid.Viewslist.get(grid.Viewslist.size() - 1);
    }

    /* A tap on the bottom right cell of the grid, which the tests leave free. */
    static void tapgrid(Grid grid)
    {
        touch(grid, MotionEvent.ACTION_DOWN, grid.getWidth() - 5, grid.getHeight() - 5);
    }

    /* A finger from the middle of a slider to past its end, then a frame. */
    static void slidetoend(MainActivity activity, ControlView slider)
    {
        float middle = slider.getWidth() / 2f;
        touch(slider, MotionEvent.ACTION_DOWN, middle, 10);
        touch(slider, MotionEvent.ACTION_MOVE, middle + 200, 10);
        frame(activity);
    }

    /* A drag on a console handle, with a frame after each event. */
    static void drag(MainActivity activity, View handle, float dx, float dy)
    {
        touch(handle, MotionEvent.ACTION_DOWN, 100, 100);
        frame(activity);
        touch(handle, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        frame(activity);
        touch(handle, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
        frame(activity);
    }

    static int addresses = 0;

    /* Bonds one brick of each name, at an address of its own, to this phone's Bluetooth adapter. */
    static void bond(String... names)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < names.length; i++)
        {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:16:53:00:00:%02X", addresses++));
            shadowOf(device).setName(names[i]);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /* The devices panel: the name, then Add EV3 or Add NXT; returns the new device's row. */
    static View adddevice(MainActivity activity, String name, int addbutton)
    {
        if (activity.findViewById(R.id.devicespanel).getVisibility() != View.VISIBLE)
            click(activity, R.id.devicesbutton);
        ((TextView) activity.findViewById(R.id.devicename)).setText(name);
        click(activity, addbutton);
        ListView list = activity.findViewById(R.id.deviceslist);
        return list.getChildAt(list.getChildCount() - 1);
    }

    /* Flips the row's switch and waits for the progress bar to go; tells whether it showed. */
    static boolean connectswitch(MainActivity activity, View row) throws Exception
    {
        final View progress = row.findViewById(R.id.listitemprogressconnect);
        row.findViewById(R.id.listitemswitchconnect).performClick();
        boolean shown = progress.getVisibility() == View.VISIBLE;
        waitfor(activity, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return progress.getVisibility() == View.GONE;
            }
        });
        return shown;
    }

    /* Adds a bonded brick of that name, connects it and closes the devices panel. */
    static Device connected(MainActivity activity, String name, int addbutton) throws Exception
    {
        bond(name);
        connectswitch(activity, adddevice(activity, name, addbutton));
        click(activity, R.id.devicesbutton);
        return activity.devices.get(activity.devices.size() - 1);
    }

    /* The console's settings button on the control that has it. */
    static Settings opensettings(MainActivity activity)
    {
        activity.currentpage.grid.console.settings.performClick();
        frame(activity);
        return activity.settings;
    }

    static void waitfor(MainActivity activity, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            frame(activity);
        }
    }

    /* The next frame that the app wrote: its two length bytes, then the payload. */
    static byte[] readframe(InputStream sink) throws Exception
    {
        byte[] length = readbytes(sink, 2);
        return readbytes(sink, (length[0] & 0xff) | (length[1] & 0xff) << 8);
    }

    /* Reads the app's frames until each of these has come, in any order. */
    static void awaitframe(InputStream sink, byte[]... expected) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        List<byte[]> missing = new ArrayList<>(Arrays.asList(expected));
        while (!missing.isEmpty())
        {
            byte[] frame = readframe(sink);
            for (int i = 0; i < missing.size(); i++)
                if (Arrays.equals(missing.get(i), frame))
                    missing.remove(i--);
            assertTrue("frame not sent", missing.isEmpty() || System.currentTimeMillis() < end);
        }
    }

    /* A reply from the brick: two length bytes, then the body. */
    static void reply(OutputStream feeder, byte... body) throws Exception
    {
        feeder.write(ByteBuffer.allocate(body.length + 2).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) body.length).put(body).array());
        feeder.flush();
    }

    /* The same reply in two pieces, cut after that many bytes, with a pause between, as Bluetooth may bring it. */
    static void replyinparts(OutputStream feeder, int cut, byte... body) throws Exception
    {
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        reply(whole, body);
        feeder.write(whole.toByteArray(), 0, cut);
        feeder.flush();
        Thread.sleep(200);
        feeder.write(whole.toByteArray(), cut, whole.size() - cut);
        feeder.flush();
    }

    static byte[] readbytes(InputStream sink, int n) throws IOException, InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (sink.available() < n)
        {
            assertTrue("no frame from the app", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        byte[] bytes = new byte[n];
        assertEquals(n, sink.read(bytes));
        return bytes;
    }
}
