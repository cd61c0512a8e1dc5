/*
 * Drives a paired brick over a Bluetooth RFCOMM socket held in static fields, so every instance
 * shares one connection. Callers queue command bytes through Stuur, which can overwrite a
 * still-pending command with the same id so only the newest motor speed, mailbox value or sensor
 * request goes out. A writer thread started by each instance drains that queue, adds a two-byte
 * length prefix and writes. A reader thread splits incoming length-prefixed replies and routes
 * them by first byte to mail listeners, one-shot colour callbacks or the per-port sensor type
 * table. Connecting runs on an AsyncTask that looks the device up by name among bonded devices.
 */
package com.torsanor.mindstormscustomcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class EV3 extends Device
{
    /**
     * Static, so every instance reads and writes the same connection; volatile so the worker
     * threads see a socket opened by the connect task.
     */
    public static volatile BluetoothSocket socket;
    static volatile InputStream inputStream;
    static OutputStream outputStream;

    /**
     * Goes in the third byte of each sensor request built below.
     */
    private final static int DIRECT_COMMAND_REPLY = 0;
    private final static int opINPUT_DEVICE = 0x99;
    private final static int GET_TYPEMODE = 5;
    private final static int READY_PCT = 27;
    private final static int READY_RAW = 28;
    private final static int READY_SI = 29;

    /**
     * Sensor type codes compared with the byte stored in deviceports; the EV3 code reuses the
     * value of READY_SI.
     */
    private final static int EV3_COLOR = READY_SI;
    private final static int EV3_COLOR_REFLECTED = 0;
    private final static int EV3_COLOR_AMBIENT = 1;
    private final static int EV3_COLOR_RGB = 4;

    private final static int NXT_COLOR = 4;
    private final static int NXT_COLOR_REFLECTED = 0;
    private final static int NXT_COLOR_AMBIENT = 1;
    private final static int NXT_COLOR_RAW = 5;
    private final static int NXT_COLOR_GREEN = 3;

    public static boolean isConnected()
    {
        if (socket == null)
        {
            return false;
        }
        else
        {
            return socket.isConnected();
        }
    }

    /**
     * A queued command; its id lets a newer command replace this one while it is still pending,
     * and -1 means it is never replaced.
     */
    private class Message
    {
        byte[] input;
        int id;

        Message(byte[] input, int id)
        {
            this.input = input;
            this.id = id;
        }
    }

    /**
     * FIFO shared by callers and the writer thread, guarded by its own monitor; lock is used only
     * for the writer's wait and wake-up.
     */
    final ArrayList<Message> pendingmessages = new ArrayList<>();

    private final Object lock = new Object();

    /**
     * Last sensor type byte reported for each of ports 0..3, filled by replies whose first byte is
     * 6..9; each port holds 0 until its reply arrives.
     */
    byte[] deviceports = new byte[4];
    /**
     * Per-port count of colour requests, used to queue a type query on every eleventh request.
     */
    byte[] counters = new byte[4];


    public EV3()
    {
        type = EV3_2;
        Runnable runnablein = new Runnable()
        {
            public void run()
            {
                // While disconnected this loop spins. A failed read, or the end of the stream, ends
                // the connection, and the loop waits for the next one.
                while (true)
                {
                    try
                    {
                        while (isConnected())
                        {
                            // Spins until the connect task has set inputStream, which it sets only
                            // after outputStream.
                            while (inputStream == null)
                            {
                            }

                            // Only the first of the two length bytes sets the body size (0..255);
                            // the second is read and dropped. Each read waits for all its bytes.
                            DataInputStream in = new DataInputStream(inputStream);
                            int len = in.readUnsignedByte();
                            in.readUnsignedByte();

                            byte[] mess = new byte[len];
                            in.readFully(mess);

                            handlemessage(mess);
                        }
                    }
                    catch (IOException e)
                    {
                        EV3.this.Connect(false, null);
                    }
                }
            }
        };
        new Thread(runnablein).start();

        runnableout = new Runnable()
        {
            public void run()
            {
                while (true)
                {
                    if (pendingmessages.size() > 0)
                    {
                        byte[] input;
                        byte[] command;

                        // Takes the oldest command; once it is removed, Stuur can no longer
                        // replace it.
                        synchronized (pendingmessages)
                        {
                            input = pendingmessages.get(0).input;
                            pendingmessages.remove(0);
                        }

                        // Two-byte prefix: the body length cast to a byte, then zero; e.g. a
                        // 13-byte motor command goes out as 13, 0 followed by its 13 bytes.
                        command = new byte[input.length + 2];
                        command[0] = LC0(input.length);
                        command[1] = LC0(0);
                        System.arraycopy(input, 0, command, 2, input.length);

                        // When there is no connection the command is dropped, not requeued.
                        if (isConnected())
                        {
                            try
                            {
                                while (inputStream == null)
                                {
                                }
                                outputStream.write(command);
                            }
                            catch (IOException e)
                            {
                                EV3.this.Connect(false,null);
                            }
                            try
                            {
                                // Waits 10 ms after each write, so at most about 100 commands go
                                // out per second.
                                Thread.sleep(10);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }
                    else
                    {
                        try
                        {
                            // Waits only if nothing was queued since the check above, so no
                            // notify is missed.
                            synchronized (lock)
                            {
                                if (pendingmessages.isEmpty())
                                    lock.wait();
                            }
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        new Thread(runnableout).start();

    }

    Runnable runnableout;

    /**
     * Keeps only the low 8 bits; e.g. 0xA4 becomes the byte -92, which is written as 0xA4.
     */
    private byte LC0(int x)
    {
        return (byte) x;
    }

    /**
     * Queues a command. With an id other than -1, a pending message with that id has its bytes
     * replaced in place and keeps its queue position; otherwise a new message is appended. E.g.
     * two MotorSpeed(1, …) calls before the writer runs leave one message carrying the second
     * speed.
     */
    private void Stuur(byte[] input, int id)
    {
        boolean idexist = false;

        if (id != -1)
        {
            synchronized (pendingmessages)
            {
                for (Message message : pendingmessages)
                {
                    if (message != null && message.id == id)
                    {
                        idexist = true;
                        message.input = input;
                        break;
                    }
                }
                pendingmessages.notify();
            }
        }

        if (!idexist)
        {
            synchronized (pendingmessages)
            {
                pendingmessages.add(new Message(input, id));
            }
        }
        // Wakes the writer, which waits on lock whenever it found the queue empty.
        synchronized (lock)
        {
            lock.notify();
        }
    }


    /**
     * Clamps speed to -100..100, so 150 becomes 100. It then queues the command under the port
     * number as id, so at most one speed per port is pending.
     */
    public void MotorSpeed(int port, int speed)
    {
        byte val;
        if (speed > 100)
        {
            speed = 100;
        }
        if (speed < -100)
        {
            speed = -100;
        }

        // A negative speed travels as its two's-complement byte; e.g. -50 becomes 0xCE.
        val = LC0(speed);

        byte[] data = new byte[]{0, 0, (byte) 0b10000000, 0, 0, LC0(0xA4), 0, LC0(port), (byte) 0x81, val, (byte) 0xA6, LC0(0), LC0(port)};
        Stuur(data, port);
    }


    /**
     * Builds a mailbox write: header bytes, the name length counting its terminator, the name, a
     * two-byte payload size of 4, then the float. Non-important mail uses the box name's hash as
     * id, so a newer value for the same box replaces one still queued; important mail is always
     * appended. E.g. box "abc" gives 6 + 6 + 3 = 15 bytes.
     */
    public void Mail(String box, float x, boolean important)
    {
        byte[] data = new byte[6 + 6 + box.length()];
        data[0] = 0;
        data[1] = 0;
        data[2] = (byte) 0x81;
        data[3] = (byte) 0x9E;
        data[4] = (byte) (box.length() + 1);
        System.arraycopy(box.getBytes(), 0, data, 5, box.length());
        // the box name is followed by a zero terminator, the payload starts after it
        data[6 + box.length() + 0] = 0x04;
        data[6 + box.length() + 1] = 0x00;
        // ByteBuffer writes big-endian, so value[3] is the least significant byte and is placed
        // first, giving little-endian order on the wire.
        byte[] value = floatToBytes(x);
        data[6 + box.length() + 2] = value[3];
        data[6 + box.length() + 3] = value[2];
        data[6 + box.length() + 4] = value[1];
        data[6 + box.length() + 5] = value[0];

        if (important)
        {
            Stuur(data, -1);
        }
        else
        {
            Stuur(data, box.hashCode());
        }
    }

    /**
     * Same layout as the float overload with a one-byte payload: size 1, then 1 for true or 0 for
     * false.
     */
    public void Mail(String box, boolean bool, boolean important)
    {
        byte[] data = new byte[6 + 3 + box.length()];
        data[0] = 0;
        data[1] = 0;
        data[2] = (byte) 0x81;
        data[3] = (byte) 0x9E;
        data[4] = (byte) (box.length() + 1);
        System.arraycopy(box.getBytes(), 0, data, 5, box.length());
        data[6 + box.length() + 0] = 0x01;
        data[6 + box.length() + 1] = 0x00;
        data[6 + box.length() + 2] = (byte) ((bool) ? 1 : 0);

        if (important)
        {
            Stuur(data, -1);
        }
        else
        {
            Stuur(data, box.hashCode());
        }
    }

    /**
     * Big-endian by ByteBuffer's default order; callers reorder the bytes as they need.
     */
    public byte[] floatToBytes(float i)
    {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putFloat(i);
        return bb.array();
    }

    public void Mail(String box, String text, boolean important)
    {
        // Same layout as the float overload, with the text and its terminator as the payload.
        int datasize = 5 + box.length() + 1 + 2 + text.length() + 1;
        byte[] data = new byte[datasize];
        data[0] = 0;
        data[1] = 0;
        data[2] = (byte) 0x81;
        data[3] = (byte) 0x9E;
        data[4] = (byte) (box.length() + 1);
        System.arraycopy(box.getBytes(), 0, data, 5, box.length());
        // Payload size counts the text plus its terminator; e.g. box "ab" and text "hi" give size
        // 3 in a 13-byte array whose last byte is that terminator.
        data[6 + box.length() + 0] = (byte) (text.length() + 1);
        data[6 + box.length() + 1] = 0;
        System.arraycopy(text.getBytes(), 0, data, 6 + box.length() + 2, text.length());
        data[6 + box.length() + 2 + text.length()] = 0;

        if (important)
        {
            Stuur(data, -1);
        }
        else
        {
            Stuur(data, box.hashCode());
        }
    }


    public interface OnConnect
    {
        void onConnect(boolean Connected);
    }

    /**
     * Opens the connection off the main thread and calls the listener back in onPostExecute, which
     * AsyncTask runs on the main thread.
     */
    public class AsyncConnect extends AsyncTask<Void, Void, Boolean>
    {
        private OnConnect listener;

        public AsyncConnect(OnConnect listener)
        {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e)
            {
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean Retour = false;
            // With Bluetooth off no socket is attempted, and the listener still receives the
            // current connection state.
            if (adapter.isEnabled())
            {
                BluetoothDevice Apparaat;
                Set<BluetoothDevice> Gekoppeld;
                Gekoppeld = adapter.getBondedDevices();

                Iterator i;
                i = Gekoppeld.iterator();
                // Only the first bonded device whose name equals devicename is tried; a failed
                // connect to it also ends the search.
                while (i.hasNext())
                {
                    Apparaat = (BluetoothDevice) i.next();

                    if (devicename.equals(Apparaat.getName()))
                    {
                        try
                        {
                            socket = Apparaat.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                            socket.connect();
                            // The writer thread waits for inputStream alone, so outputStream is set first.
                            outputStream = socket.getOutputStream();
                            inputStream = socket.getInputStream();
                            Retour = true;
                        }
                        catch (IOException e)
                        {
                        }
                        break;
                    }
                }
            }
            return Retour;
        }

        @Override
        protected void onPostExecute(Boolean Connected)
        {
            if (listener != null)
            {
                // Reports the live socket state rather than this task's result, so the listener
                // sees true whenever the shared socket is connected.
                listener.onConnect(isConnected());
            }
        }
    }


    /**
     * Connecting is asynchronous and reports through the listener later; disconnecting closes the
     * shared streams and socket now and reports at once. An exception while closing is printed,
     * and any later closes in the block are skipped. The reader and writer threads call this with
     * a null listener when I/O fails.
     */
    public void Connect(boolean connect, OnConnect listener)
    {
        if (connect)
        {
            AsyncConnect asyncConnect = new AsyncConnect(listener);
            asyncConnect.execute();
        }
        else
        {
            try
            {
                inputStream.close();
                outputStream.close();
                socket.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (listener != null)
            {
                listener.onConnect(isConnected());
            }
        }
    }

    /**
     * Sets devicename for the lookup before connecting; its disconnect path closes only the socket
     * and calls the listener without a null check, so a listener must be given.
     */
    public void Connect(boolean connect, String devicename, OnConnect listener)
    {
        this.devicename = devicename;

        if (connect)
        {
            AsyncConnect asyncConnect = new AsyncConnect(listener);
            asyncConnect.execute();
        }
        else
        {
            try
            {
                socket.close();
            }
            catch (Exception e)
            {
            }
            listener.onConnect(isConnected());
        }
    }

    public void Run(byte[] bytes)
    {
        byte cap = (byte) 128;
        byte[] command = new byte[]{0, 0, cap, 0, 32, LC0(0xc0), 8, 1, LC0(0x80), 0x2e, 0x2e, 0x2f, 0x70, 0x72, 0x6a, 0x73, 0x2f, 0x68, 0x6f, 0x6f, 0x2f, 0x68, 0x6f, 0x6f, 0x2e, 0x72, 0x62, 0x66, 0, 64, 68, 3, 1, 64, 68, 0};

        // Queued as important, so it is never merged with other messages. The writer adds the
        // length prefix.
        Stuur(command, -1);
    }


    /**
     * Holds one pending callback per port; a reply for that port fires it once and then clears it.
     */
    ColorsensorEventListener[] colorsensorEventListenerlist = new ColorsensorEventListener[4];
    /**
     * Copy-on-write lets the reader thread iterate while callers add listeners. Listeners are
     * never removed, and each one receives every mail.
     */
    final CopyOnWriteArrayList<MailEventListener> MailEventListenerlist = new CopyOnWriteArrayList<>();

    public interface MailEventListener
    {
        void OnMail(String Mailbox, byte[] Message);
    }

    public interface ColorsensorEventListener
    {
        void OnUpdate(float r, float g, float b);
    }

    private void FireMailEvent(String Mailbox, byte[] Message)
    {
        for (MailEventListener l : MailEventListenerlist)
        {
            l.OnMail(Mailbox, Message);
        }
    }

    private void FireColorsensorEvent(int port, float r, float g, float b)
    {
        if (colorsensorEventListenerlist[port] != null)
        {
            colorsensorEventListenerlist[port].OnUpdate(r, g, b);
            colorsensorEventListenerlist[port] = null;
        }
    }


    /**
     * Dispatches a reply by its first byte, which matches the first byte placed in the sensor
     * requests: 1 is mail, 2..5 is colour as floats for ports 0..3, 6..9 is a sensor type and
     * 10..13 is colour as raw 16-bit values. Any exception, such as from a short reply, drops the
     * message silently.
     */
    private void handlemessage(byte[] data)
    {
        try
        {
            if (data.length > 0)
            {
                if (data[0] == 1)
                {
                    // The name starts at index 5 and runs for data[4]-1 bytes, leaving out its
                    // terminator. The payload length comes right after the name, and the payload
                    // starts two bytes after that. E.g. with data[4]=4, the name is data[5..7],
                    // the length is data[9] and the payload starts at data[11].
                    byte[] boxbyte = Arrays.copyOfRange(data, 4 + 1, 4 + 1 + data[4] - 1);
                    byte[] mesbyte = Arrays.copyOfRange(data, 4 + 1 + data[4] + 2, 4 + 1 + data[4] + 2 + data[4 + 1 + data[4]]);
                    try
                    {
                        String mailbox = new String(boxbyte, "UTF-8");
                        FireMailEvent(mailbox, mesbyte);
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (data[0] >= 2 && data[0] < 6)
                {
                    // Replies longer than 10 bytes carry three little-endian floats starting at
                    // index 3; shorter ones carry one, which is reported as red with green and
                    // blue set to zero.
                    if (data.length > 10)
                    {
                        float r = ByteBuffer.wrap(data, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float g = ByteBuffer.wrap(data, 7, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float b = ByteBuffer.wrap(data, 11, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                        // Each channel is divided by its own scale, square-rooted, scaled to 255
                        // and capped there; e.g. r=102.5 gives sqrt(0.25)*255, truncated to 127.
                        r = Math.min((int) (Math.sqrt(r / 410) * 255), 255);
                        g = Math.min((int) (Math.sqrt(g / 240) * 255), 255);
                        b = Math.min((int) (Math.sqrt(b / 220) * 255), 255);

                        FireColorsensorEvent(data[0] - 2, r, g, b);
                    }
                    else
                    {
                        float r = ByteBuffer.wrap(data, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        FireColorsensorEvent(data[0] - 2, r, 0, 0);
                    }
                }

                // Both sides of the non-short-circuit & have no side effects, so it acts like &&;
                // the reply stores the type byte for port data[0]-6.
                if (data[0] >= 6 & data[0] < 10)
                {
                    deviceports[data[0] - 6] = data[3];
                }

                if (data[0] >= 10 & data[0] < 14)
                {
                    // Each channel is an unsigned little-endian 16-bit value; e.g. bytes 0x6D,
                    // 0x01 give 365, which scales to 365/730*255, truncated to 127.
                    int r = ((data[4] & 0xff) << 8) | (data[3] & 0xff);
                    int g = ((data[6] & 0xff) << 8) | (data[5] & 0xff);
                    int b = ((data[8] & 0xff) << 8) | (data[7] & 0xff);

                    r = Math.min((int) (r / 730.0f * 255), 255);
                    g = Math.min((int) (g / 730.0f * 255), 255);
                    b = Math.min((int) (b / 730.0f * 255), 255);

                    FireColorsensorEvent(data[0] - 10, r, g, b);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Registers a one-shot callback for the port and queues a request chosen by the type last
     * reported for that port and by the mode. It also counts the call toward the periodic type
     * query. The id port+20 keeps at most one request per port pending. If no type or mode case
     * matches, nothing is sent, but the callback stays registered.
     */
    public void requestcolorsensor(int port, int mode, ColorsensorEventListener giveback)
    {
        byte[] data = new byte[0];
        // Until a type reply has filled deviceports[port] it holds 0, which matches neither sensor
        // type, so no sensor request is built or sent.
        byte type = deviceports[port];

        if (type == EV3_COLOR)
        {
            if (mode == Colorsensor.ColorsensorSettings.MODE_RGB)
            {
                data = new byte[]{(byte) (2 + port), 0, DIRECT_COMMAND_REPLY, 12, 0, (byte) opINPUT_DEVICE, READY_SI, 0, (byte) port, type, EV3_COLOR_RGB, 3, 96, 0x64, 104};
            }
            if (mode == Colorsensor.ColorsensorSettings.MODE_AMBIENT)
            {
                data = new byte[]{(byte) (2 + port), 0, DIRECT_COMMAND_REPLY, 4, 0, (byte) opINPUT_DEVICE, READY_SI, 0, (byte) port, type, EV3_COLOR_AMBIENT, 1, 96};
            }
            if (mode == Colorsensor.ColorsensorSettings.MODE_REFLECT)
            {
                data = new byte[]{(byte) (2 + port), 0, DIRECT_COMMAND_REPLY, 4, 0, (byte) opINPUT_DEVICE, READY_SI, 0, (byte) port, type, EV3_COLOR_REFLECTED, 1, 96};
            }
        }
        if (type == NXT_COLOR)
        {
            if (mode == Colorsensor.ColorsensorSettings.MODE_RGB)
            {
                // The NXT RGB request starts with 10+port, so its reply goes through the raw
                // 16-bit branch rather than the float one.
                data = new byte[]{(byte) (2 + 8 + port), 0, DIRECT_COMMAND_REPLY, 8, 0, (byte) opINPUT_DEVICE, READY_RAW, 0, (byte) port, type, NXT_COLOR_RAW, 4, 96, 100, 104, 114};
            }
            if (mode == Colorsensor.ColorsensorSettings.MODE_AMBIENT)
            {
                data = new byte[]{(byte) (2 + port), 0, DIRECT_COMMAND_REPLY, 4, 0, (byte) opINPUT_DEVICE, READY_SI, 0, (byte) port, type, NXT_COLOR_AMBIENT, 1, 96};
            }
            if (mode == Colorsensor.ColorsensorSettings.MODE_REFLECT)
            {
                data = new byte[]{(byte) (2 + port), 0, DIRECT_COMMAND_REPLY, 4, 0, (byte) opINPUT_DEVICE, READY_SI, 0, (byte) port, type, NXT_COLOR_REFLECTED, 1, 96};
            }
        }

        // Set even when no request is sent, replacing any callback still waiting for this port.
        colorsensorEventListenerlist[port] = giveback;

        if (data.length > 0)
            Stuur(data, port + 20);
        updatedevices(port);
    }

    /**
     * Adds a permanent listener; adding the same one twice makes it fire twice per mail.
     */
    public void requestmailbox(MailEventListener giveback)
    {
        MailEventListenerlist.add(giveback);
    }

    /**
     * On every eleventh call for a port, queues a type query whose reply, starting with 6+port,
     * refreshes deviceports. E.g. a counter at 10 becomes 11, resets to 0 and sends; the query is
     * appended, never merged.
     */
    void updatedevices(int port)
    {
        counters[port]++;
        if (counters[port] > 10)
        {
            counters[port] = 0;

            byte[] data = new byte[]{(byte) (6 + port), 0, DIRECT_COMMAND_REPLY, 8, 0, (byte) opINPUT_DEVICE, GET_TYPEMODE, 0, (byte) port, 96, 100};
            Stuur(data, -1);
        }
    }

}
