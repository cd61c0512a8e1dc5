/*
 * An Android touch control that draws a rounded track with a knob and turns a drag along its
 * longer side into a value from -100 to 100. onTouchEvent records which pointer grabbed the knob,
 * where it first touched and where it is now, then calls invalidate. onDraw works out the knob
 * position and Percentage from those fields and passes the value to FireEvent. FireEvent reads the
 * nested SliderSettings and sends either a mailbox message scaled by range or motor speeds for the
 * ports bitmask, then notifies the optional listener, all only while editmode is false.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class Slider extends ControlView {
    Paint Stick;
    Paint Background;
    Paint button;
    public boolean down;
    public long Lastevent;
    public float Percentage;
    public float py;
    public float px;

    float startx;
    float starty;
    int sliderID;

    /**
     * Send configuration for one slider. ports is a bitmask (1=A, 2=B, 4=C, 8=D), and mailbox
     * picks between a scaled message and direct motor speed.
     */
    public class SliderSettings {
        public int range=100;
        public Device device=new Device();
        public int NXTmailbox=1;
        public String EV3mailbox="nameless";
        public boolean mailbox=true;                      //true=sendmessage; false=senddirect
        public int ports=0;
        public boolean direction=false;                  //true=reverse


        /**
         * Builds the multi-line summary. For example, direct mode with ports=5 gives "Ports: AC".
         * A Box line appears only when the device is an EV3 or NXT.
         */
        public String GetInfo(){
            String infostring;

            infostring="Slider\n";
            infostring+=device.devicename;
            if(mailbox){
                infostring+="\nMailbox";
                if(device instanceof EV3){
                    infostring+="\nBox: "+EV3mailbox;
                }else if(device instanceof NXT){
                    infostring+="\nBox: "+String.valueOf(NXTmailbox);
                }
                infostring+="\nRange: "+range;
            }else{
                infostring+="\nDirect";
                infostring+="\nPorts: ";
                if((ports&1)==1) infostring+="A";
                if((ports&2)==2) infostring+="B";
                if((ports&4)==4) infostring+="C";
                if((ports&8)==8) infostring+="D";
                if(direction) infostring+="\nInverted";
            }
            return infostring;
        }
    }

    //interface
    SlideEventListener listener;
    public Slider(Context context) {
        super(context);
        setWillNotDraw(false);
        // sliderSettings is non-null here because field initializers run after super returns, so
        // the summary shows the default settings.
        SetInfo(sliderSettings.GetInfo());
        init();
    }
    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        SetInfo(sliderSettings.GetInfo());
        init();
    }



    /**
     * The paints must exist before the first onDraw, which is why both constructors call this.
     */
    public void init() {
        Background = new Paint();
        Background.setColor(getResources().getColor(R.color.ColorInbetweenBackground));

        button = new Paint();
        button.setColor(getResources().getColor(R.color.ColorPrimary));

        Stick = new Paint();
        Stick.setColor(getResources().getColor(R.color.ColorDarkBackground));
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        // The action index only matters for down and up events. MOVE events carry every pointer,
        // so the loop below searches them instead.
        int Pindex = event.getActionIndex();
        int Pid = event.getPointerId(Pindex);
        int maskedaction = event.getActionMasked();

        switch (maskedaction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                down=true;
                py = event.getY(Pindex);
                px = event.getX(Pindex);

                starty = py; //the knobs center
                startx = px;

                // A second finger's POINTER_DOWN takes over the knob and resets the start point.
                sliderID=Pid;

                break;
            }


            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Lifting any finger, or a cancelled touch, releases the knob.
                down=false;
                break;
            }


            case MotionEvent.ACTION_MOVE: {
                int Pcount = event.getPointerCount();

                // Only the pointer that owns the knob moves it, and the other fingers are ignored.
                for (int i = 0; i< Pcount; i++) {
                    Pindex = i;
                    Pid = event.getPointerId(Pindex);

                    if(sliderID==Pid) {

                        py = event.getY(Pindex);
                        px = event.getX(Pindex);

                    }

                }
                break;
            }

            default:
                break;
        }
        // Each event redraws, and onDraw is what computes and sends the value.
        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int X = getMeasuredWidth();
        int Y = getMeasuredHeight();

        // The track runs along the longer side: vertical when the view is narrower than tall,
        // horizontal otherwise.
        if(X<Y) {
            // Each draw turns the finger's drag distance from where it first touched into a knob
            // position measured from the middle, so grabbing anywhere starts the knob at center.
            // The touch itself is kept, so each redraw gives the same knob.
            float py = this.py - starty + (Y / 2); //offset from the knobs center gets relative to the middle of the view

            canvas.drawCircle((X / 2), (X / 2), (X / 2), Background);
            canvas.drawCircle((X / 2), Y - (X / 2), (X / 2), Background);
            canvas.drawRect(0, (X / 2), X, Y - (X / 2), Background);
            // A released knob snaps back to the middle.
            if(down==false){py=Y/2;}

            //Percentage and Knob//
            if(py<(X/2)){Percentage=-100;py=X/2;}
            else if(py>=(X/2)&py<Y-(X/2)){
                // Example: X=100 and Y=500 give a track from 50 to 450. py=150 gives
                // (100/400)*200-100 = -50, so dragging upward is negative. Positions past either
                // end clamp the knob and give -100 or 100.
                Percentage=(((py-(X/2))/(Y-X))*200)-100;
            } else{Percentage=100;py=Y-(X/2);}

            if(py<(Y/2)){
                // The stick bar spans from the center to the knob, passing the smaller coordinate
                // first as the top.
                canvas.drawRect((X/4),py,(X/4)*3,(Y/2),Stick);
            }else canvas.drawRect((X/4),(Y/2),(X/4)*3,py,Stick);
            canvas.drawCircle((X/2),(Y/2), (X/4),Stick);
            // The knob's radius is 80% of half the track width, so it sits inside the rounded
            // ends.
            canvas.drawCircle((X/2),py, (float) ((X/2)*0.8), button);
        }else{

            // Mirrors the vertical case with the axes swapped, so dragging left gives a negative
            // value.
            float px=this.px-startx+(X/2); //offset from the knobs center gets relative to the middle of the view

            canvas.drawCircle((Y/2),(Y/2), (Y/2), Background);
            canvas.drawCircle(X-(Y/2),(Y/2), (Y/2), Background);
            canvas.drawRect((Y/2), 0, X-(Y/2), Y, Background);
            if(down==false){px=X/2;}
            //Percentage and Knob//
            if(px<(Y/2)){Percentage=-100;px=Y/2;}
            else if(px>=(Y/2)&px<X-(Y/2)){
                Percentage=(((px-(Y/2))/(X-Y))*200)-100;
            } else{Percentage=100;px=X-(Y/2);}

            if(px<(X/2)){
                canvas.drawRect(px,(Y/4),(X/2),(Y/4)*3,Stick);
            }else canvas.drawRect((X/2),(Y/4)*3,px,(Y/4),Stick);
            canvas.drawCircle((X/2),(Y/2), (Y/4),Stick);
            canvas.drawCircle(px,(Y/2), (float) ((Y/2)*0.8), button);
        }

        // A square view has no track, and the comparisons above would give ±100, so the
        // value is forced to 0. Every redraw, including those from each touch event, sends the
        // current value.
        if(X==Y) Percentage=0;
        //Send Data
        FireEvent(Percentage);


    }

    public void SetSlideListener(SlideEventListener inputlistener)
    {
        listener = inputlistener;
    }

    /**
     * Does nothing while editmode is set, so dragging in the editor sends no commands.
     */
    private void FireEvent(float percentage)
    {
        if(!editmode) //we are in actual use
        {
            if(sliderSettings.device instanceof EV3){
                EV3 getdevice=(EV3)sliderSettings.device;
                if (sliderSettings.mailbox){
                    // The value is scaled to the configured range. For example, percentage 50 with
                    // range 10 sends 5.
                    getdevice.Mail(sliderSettings.EV3mailbox,percentage/100*sliderSettings.range,false);
                }
                else {
                    // EV3 gets the whole ports bitmask in one call. The speed is rounded to an int
                    // and negated when direction is true.
                    getdevice.MotorSpeed(sliderSettings.ports,sliderSettings.direction ? Math.round(percentage)*-1 : Math.round(percentage));
                }
            }

            if(sliderSettings.device instanceof NXT){
                NXT getdevice=(NXT)sliderSettings.device;
                if (sliderSettings.mailbox){
                    getdevice.Mail(sliderSettings.NXTmailbox,percentage/100*sliderSettings.range,false);
                }
                else {
                    // NXT gets one call per set bit, using port numbers 0 to 2. The D bit (8) is
                    // never sent to an NXT.
                    if ((sliderSettings.ports&1)==1)getdevice.MotorSpeed(0,sliderSettings.direction ? Math.round(percentage)*-1 : Math.round(percentage)); //Single port, max 3
                    if ((sliderSettings.ports&2)==2)getdevice.MotorSpeed(1,sliderSettings.direction ? Math.round(percentage)*-1 : Math.round(percentage)); //Single port, max 3
                    if ((sliderSettings.ports&4)==4)getdevice.MotorSpeed(2,sliderSettings.direction ? Math.round(percentage)*-1 : Math.round(percentage)); //Single port, max 3
                }

            }

            // Listeners receive the raw -100 to 100 value, not the range-scaled one.
            if (listener != null) listener.OnSlide(percentage); //Fire event to listeners if they aren't used on the edit screen

        }

    }


    //Interface
    public interface SlideEventListener {
        /**
         * Called on every redraw while not in edit mode, even if the value is unchanged.
         */
        void OnSlide(float percentage);
    }

    /**
     * Starts with the field defaults shown in SliderSettings and is read by the constructors and
     * FireEvent.
     */
    Slider.SliderSettings sliderSettings = new Slider.SliderSettings();
}
