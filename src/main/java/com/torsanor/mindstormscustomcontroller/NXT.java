/*
 * Drives a Bluetooth link to a brick. Stuur queues each command payload in pendingmessages, where
 * a message with the same id (other than -1) replaces the payload of the one still waiting. A
 * writer thread started in the constructor takes the oldest message, adds a two-byte length in
 * front and writes it, then pauses. A reader thread, also started there, reads length-prefixed
 * replies and passes them to handlemessage, which calls the mail listeners or the one-shot sensor
 * listener for a port. AsyncConnect finds the bonded device named devicename and fills the static
 * socket and streams that both threads wait on; an IO failure in either thread calls
 * Connect(false, null) to close them.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class NXT extends Device
{
    private static final int CUSTOM = 9;
    private static final int PCTFULLSCALEMODE = 0x80;
    /**
     * REFLECTION and RAW_MODE are the sensor type and mode bytes that requestcolorsensor writes
     * into its setup payload.
     */
    private static final int REFLECTION = 3;
    private static final int RAW_MODE = 0x0;
    private static final int LIGHT_INACTIVE = 6;
    private static final int LIGHT_ACTIVE = 5;

    /**
     * The writer thread waits on this monitor when the queue is empty, and Stuur notifies it after
     * every add or replace.
     */
    private Object lock = new Object();
    Runnable runnableout;
    Thread threadout;
    /**
     * Oldest message first; the id search and the take-and-remove both synchronize on the list
     * itself.
     */
    final ArrayList<Message> pendingmessages = new ArrayList<>();
    CopyOnWriteArrayList<MailEventListener> MailEventListenerlist = new CopyOnWriteArrayList<>();
    /**
     * Indexed by sensor port, 0 to 3.
     */
    ColorsensorEventListener[] colorsensorEventListenerlist = new NXT.ColorsensorEventListener[4];
    /**
     * These are static, so every NXT instance shares one socket and one pair of streams; both
     * threads poll them to see whether a link is up.
     */
    public static volatile BluetoothSocket socket;
    static OutputStream outputStream;
    static volatile InputStream inputStream;

    public NXT()
    {
        // Savefile stores this type code with the device name.
        type = NXT_2;
        Runnable runnablein = new Runnable()
        {
            @Override
            public void run()
            {
                // While disconnected this loop spins without blocking; while connected each pass
                // reads exactly one reply.
                while(true)
                {
                    try {
                        if(isConnected()) {
                            // Busy-waits until AsyncConnect has assigned the input stream after
                            // connecting.
                            while (inputStream == null) {

                            }
                            // Each read waits for all its bytes; a failed read, or the end of
                            // the stream, ends the connection.
                            DataInputStream in = new DataInputStream(inputStream);
                            byte[] lengthbyte = new byte[2];
                            in.readFully(lengthbyte);
                            // The length is little-endian: the bytes 0x05, 0x00 give 5, and 0x00,
                            // 0x01 give 256.
                            int length = (lengthbyte[1] & 0xFF) << 8 | (lengthbyte[0] & 0xFF);
                            byte[] data = new byte[length];
                            in.readFully(data);
                            handlemessage(data);
                        }
                    }catch (IOException e){Connect(false,null);}
                }
            }
        };

        runnableout = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // The size is read without the list lock, but the take and remove below are
                    // locked, so Stuur cannot change the list in between.
                    if (pendingmessages.size() > 0) {
                        byte[] input;
                        synchronized (pendingmessages) {
                            input = pendingmessages.get(0).input;
                            pendingmessages.remove(0);
                        }
                        // The frame is the length in the low byte, a zero high byte, then the
                        // payload; for example, the 12-byte MotorSpeed payload goes out as 14
                        // bytes starting 0x0C, 0x00.
                        byte[] command = new byte[input.length + 2];
                        command[0] = (byte) input.length;
                        command[1] = (byte) 0;
                        System.arraycopy(input, 0, command, 2, input.length);
                        // When no link is up the message is dropped, because it has already left
                        // the queue.
                        if (isConnected()) {
                            try {
                                while (inputStream == null){}
                                // A failed write drops the link through Connect(false, null), and
                                // the pause below still runs.
                                outputStream.write(command);
                            } catch (IOException e) {
                                Connect(false,null);
                            }
                            try {
                                // Pauses 30 ms after payloads whose first byte is 0, such as those
                                // from requestcolorsensor and requestmailbox, and 15 ms after all
                                // others.
                                if (command[2] == (byte) 0) {
                                    Thread.sleep(30);
                                } else Thread.sleep(15);
                            } catch (InterruptedException e) {

                            }
                        }
                    } else {
                        try {
                            // Idles here until Stuur notifies lock after queueing; it waits only
                            // if nothing was queued since the check above, so no notify is missed.
                            synchronized (lock) {
                                if (pendingmessages.isEmpty())
                                    lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        threadout = new Thread(runnableout);
        threadout.start();

        new Thread(runnablein).start();

    }

    public boolean isConnected()
    {
        if(socket == null)return false;
        return socket.isConnected();
    }
    /**
     * Queues a payload for the writer thread. With id -1 it is always appended. Otherwise, if a
     * queued message has the same id, only its payload is replaced and it keeps its place, so
     * repeated updates collapse into the latest one. For example, MotorSpeed(1, 50) then
     * MotorSpeed(1, 80) before the writer runs leaves one message with speed 80.
     */
    public void Stuur(byte[] input, int id)
    {
        boolean idexist = false;
        if(id != -1)//indien geen id gespecificeerd keur het niet
        {
            synchronized (pendingmessages) {
                for (Message message : pendingmessages) {
                    if (message.id == id) {
                        idexist = true;
                        message.input = input;
                        break;
                    }
                }
                pendingmessages.notify();
            }
        }
        if(!idexist) {
            synchronized (pendingmessages) {
                pendingmessages.add(new Message(input, id));
            }
        }
        // Wakes the writer thread if it is idle in its wait on lock.
        synchronized (lock) {
            lock.notify();
        }
    }
    /**
     * The port also serves as the queue id, so only the newest pending speed for each port is
     * sent.
     */
    public void MotorSpeed(int port, int speed)
    {
        //max en min 100
        if(speed > 100)speed = 100;
        if(speed < -100)speed = -100;
        // After clamping, the speed fits in one signed byte.
        byte x = (byte)speed;
        // This is a fixed template; only byte 2 (the port) and byte 3 (the speed) change.
        byte [] data = {(byte)0x80,0x04, (byte)port, x ,0x03,0x01,0x00,0x20,0x00,0x00,0x00,0x00};
        Stuur(data,port);
    }
    /**
     * Sends the text null-terminated, and byte 3 counts the terminator. For example, box 1 and
     * "hi" give 7 bytes: 0x80, 0x09, box 0, length 3, 'h', 'i', 0.
     */
    public void Mail(int box, String text, boolean important)//text is ascii
    {
        // The box is taken as 1-based and sent 0-based, so box 1 goes out as 0.
        box--;
        byte [] data = new byte[text.length()+3+1+1];
        data[0] = (byte)0x80;
        data[1] = (byte)0x09;
        data[2] = (byte)box;
        data[3] = (byte)(text.length()+1);
        System.arraycopy(text.getBytes(), 0, data, 4, text.length());
        data[text.length()+3+1] = (byte)0x00;//null teminated se j8
        // Unimportant messages use id 10 plus the 0-based box, so a newer one replaces a queued
        // one; important ones use -1 and are always appended.
        if(important)
            Stuur(data,-1);
        else
            Stuur(data,10+box);
    }
    /**
     * The big-endian bytes from floatToBytes are written in reverse, low byte first. For example,
     * 1.0f (3F 80 00 00) goes out as 00 00 80 3F. The length 5 is four value
     * bytes plus the closing zero.
     */
    public void Mail(int box, float x, boolean important)
    {
        box--;
        int i = 0;
        byte [] data = new byte[9];//nxt doet 4 byte floats
        data[0] = (byte)0x80;
        data[1] = (byte)0x09;
        data[2] = (byte)box;
        data[3] = (byte)5;
        byte[] value = floatToBytes(x);
        data[4+i] = value[3];
        i++;
        data[4+i] = value[2];
        i++;
        data[4+i] = value[1];
        i++;
        data[4+i] = value[0];
        i++;
        data[4+i] = (byte)0x00;//null teminated se j8
        // The Mail overloads share the ids 10+box, so this replaces a pending text, number or
        // boolean queued for the same box.
        if(important)
            Stuur(data,-1);
        else
            Stuur(data, 10+box);
    }
    /**
     * Sends the value as one byte, 1 or 0, then the terminator, which gives a length of 2.
     */
    public void Mail(int box, boolean bool, boolean important)
    {
        box--;
        int i = 0;
        byte[] data = new byte[6];
        data[0] = (byte) 0x80;
        data[1] = (byte) 0x09;
        data[2] = (byte) box;
        data[3] = (byte) 2;
        if (bool == false) data[4 + i] = (byte) 0;
        else data[4 + i] = (byte) 1;
        i++;
        data[4 + i] = (byte) 0x00;//null teminated se j8
        if (important)
            Stuur(data, -1);
        else
            Stuur(data, 10 + box);
    }

    /**
     * ByteBuffer's default order is big-endian, so the most significant byte comes first in the
     * returned array.
     */
    public byte[] floatToBytes(float value)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putFloat(value);
        return buffer.array();
    }
    /**
     * This is a fixed payload with id -1, so every call is queued; AsyncConnect calls it right
     * after connecting.
     */
    public void Beep()
    {
        byte[]Beep = new byte[6];
        Beep[0] = (byte)0x80;
        Beep[1] = (byte)0x03;
        Beep[2] = (byte)0x0B;
        Beep[3] = (byte)0x02;
        Beep[4] = (byte)0xF4;
        Beep[5] = (byte)0x01;
        Stuur(Beep,-1);
    }
    /**
     * devicename is stored first because AsyncConnect matches bonded devices against it.
     * Disconnecting closes both streams, waits one second on the caller's thread, then closes the
     * socket and reports isConnected() to listener, which must not be null on this path.
     */
    public void Connect(boolean connect, String devicename, OnConnect listener) {
        this.devicename = devicename;
        if (connect == true) {
            AsyncConnect asyncConnect = new AsyncConnect(listener);
            asyncConnect.execute();
        } else {
            try {
                inputStream.close();
                outputStream.close();
                Thread.sleep(1000);
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            listener.onConnect(isConnected());
        }
    }
    /**
     * Connects to the devicename set by the last call that gave one. The reader and writer threads
     * call this with (false, null) when IO fails, which is why listener is checked for null.
     */
    public void Connect(boolean connect, OnConnect listener)
    {
        if(connect == true) {
            AsyncConnect asyncConnect = new AsyncConnect(listener);
            asyncConnect.execute();
        }
        else
        {
            try {
                inputStream.close();
                outputStream.close();
                socket.close();
            }catch (Exception e){e.printStackTrace();}
            if (listener != null) listener.onConnect(isConnected());
        }
    }

    /**
     * Sent with id -1, so it is never merged with another queued message.
     */
    public void Run()
    {
        byte[] command ={(byte)0x80,0x00,0x68,0x6F,0x6F,0x2E,0x72,0x78,0x65,0x00};
        Stuur(command,-1);
    }
    /**
     * Handles replies with status 0 and more than 4 bytes: to 0x13, where data[3] is the 0-based box
     * and is made 1-based, and bytes 5 up to data[4]+4 are passed on, e.g. data[4]=3 passes bytes 5
     * and 6; and to 0x07, the values of sensor port data[3].
     */
    public void handlemessage(byte[]data)
    {
        // Replies of 4 bytes or fewer are ignored.
        if (data.length > 4)
        {
            if (data[0] == (byte) 0x02)//reply
            {
                if (data[1] == (byte) 0x13)//lees mail
                {
                    if (data[2] == (byte) 0x00)
                    {
                        int mailbox = data[3];
                        mailbox++;
                        int end = data[4] + 4;
                        // Skips a size of 0 or a negative size byte (end below 5), and a size that
                        // runs past the reply.
                        if (end >= 5 && end <= data.length)
                        {
                            byte[] mesbyte = Arrays.copyOfRange(data, 5, end);
                            FireMailEvent(mailbox, mesbyte);
                        }

                    }
                }
                if (data[1] == (byte) 0x07 && data[2] == (byte) 0x00 && data.length > 11)//lees sensor
                {
                    // The normalized reading at bytes 10 and 11 (0 to 1023) as a level of 0 to 100.
                    int normalized = (data[11] & 0xFF) << 8 | (data[10] & 0xFF);
                    // The level goes in the red argument, with green and blue as 0. For example, a
                    // normalized reading of 512 gives about 50.05.
                    FireColorsensorEvent(data[3], normalized * 100f / 1023, 0, 0);
                }
            }
        }
    }

    /**
     * Looks up and opens the connection in the background, then reports to the listener through
     * onPostExecute.
     */
    public class AsyncConnect extends AsyncTask<Void,Void,Boolean>
    {
        private OnConnect listener;

        public AsyncConnect(OnConnect listener)
        {
            this.listener = listener;
        }
        protected void onPreExecute() {};
        protected Boolean doInBackground(Void... onlinefiles) {
            try{
                Thread.sleep(500);
            }catch (Exception e){}
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // If Bluetooth is off, or no bonded device has that name, the task returns false
            // without opening a socket.
            if(adapter.isEnabled())
            {
                Set<BluetoothDevice> Gekoppeld = adapter.getBondedDevices();
                for (BluetoothDevice Apparaat : Gekoppeld)
                {
                    // The bonded name must equal devicename exactly.
                    if(devicename.equals(Apparaat.getName()))
                    {
                        try {
                            // If connecting throws, the task returns false and the streams are
                            // left as they were.
                            socket = Apparaat.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                            socket.connect();
                            // The writer thread waits for inputStream alone, so outputStream is set first.
                            outputStream = socket.getOutputStream();
                            inputStream = socket.getInputStream();
                            Beep();
                            return true;
                        } catch (IOException e) {return false;}
                    }
                }

            }
            return false;
        }
        /**
         * Reports the live socket state rather than the task's return value.
         */
        protected void onPostExecute(Boolean Connected) {
            listener.onConnect(isConnected());
        }
    }

    public interface OnConnect
    {
        void onConnect(boolean connect);
    }
    public interface MailEventListener
    {
        void OnMail(int mailbox, byte[] message);
    }
    public interface MessageEventListener
    {
        void OnMail(int mailbox, byte[] message);
    }
    public interface ColorsensorEventListener
    {
        void OnUpdate(float red,float green, float blue);
    }

    /**
     * Runs on the reader thread; the CopyOnWriteArrayList lets listeners register or unregister
     * during the loop without a ConcurrentModificationException.
     */
    private void FireMailEvent(int Mailbox, byte[] Message)
    {
        for (MailEventListener listener : MailEventListenerlist)
        {
            if (listener != null)listener.OnMail(Mailbox, Message);
        }
    }
    private void FireColorsensorEvent(int port, float red, float green, float blue)
    {
        if (colorsensorEventListenerlist[port] != null)
        {
            colorsensorEventListenerlist[port].OnUpdate(red,green,blue);
            // The slot is cleared after the call, so a later reply for this port is dropped unless
            // a new request stores a listener.
            colorsensorEventListenerlist[port] = null;
        }
    }

    /**
     * port must be 0 to 3. The listener is stored before the request is queued. The setup payload
     * is only built and queued for MODE_REFLECT, and the follow-up request with id -1 is always queued.
     */
    public void requestcolorsensor(int port, int mode, NXT.ColorsensorEventListener listener)/*callback zal maar 1 mal opgeroepen worden*/
    {
        byte [] data = new byte[0];
        if(mode == Colorsensor.ColorsensorSettings.MODE_REFLECT) {
            data = new byte[5];
            data[0] = (byte) 0x00;
            data[1] = (byte) 0x05;
            data[2] = (byte) port;
            data[3] = REFLECTION;
            data[4] = RAW_MODE;
        }
        colorsensorEventListenerlist[port] = listener;
        // Id 20+port lets a repeated setup for one port replace one still pending.
        if (data.length > 0)
            Stuur(data,20+port);
        data = new byte[3];
        data[0] = (byte) 0x00;
        data[1] = (byte) 0x07;
        data[2] = (byte) port;
        // Id -1 ensures each read request is sent, even when one is already queued.
        Stuur(data,-1);
    }
    public void registerMaillistener(MailEventListener listener)
    {
        MailEventListenerlist.add(listener);
    }
    public void removeMaillistener(MailEventListener listener)
    {
        MailEventListenerlist.remove(listener);
    }
    /**
     * Asks the brick for one message from a 1-based mailbox; mailbox 1 sets byte 2 to 10 and byte
     * 3 to 0. The reply arrives through handlemessage and FireMailEvent. Id 30+box keeps only one
     * pending request per box.
     */
    public void requestmailbox(int mailbox)
    {
        mailbox--;
        byte [] data = new byte[5];
        data[0] = (byte)0x00;
        data[1] = (byte)0x13;
        data[2] = (byte)(mailbox+10);//store in
        data[3] = (byte)(mailbox);//nxt mailbox
        data[4] = (byte)1;
        Stuur(data, 30+mailbox);
    }

    /**
     * Queue entry; Stuur replaces input in place when it finds the same id.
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
}
