/*
 * Edits a layout of controls on a square grid with horizontalcount columns. On the first draw,
 * init derives the cell size and row count from the canvas, builds the Field occupancy map and
 * places the stored Viewslist. In edit mode the grid draws a bitmap with an add icon on each free
 * cell. Tapping a control shows the console over it, and the console's listener drags or resizes
 * that control in pixels while a ghost frame snaps to whole cells and turns red when Field reports
 * them taken. On release the control is committed to the ghost's cells or removed. horizontalcount
 * must be set before the first draw, and givelade must run before the drawers or settings are
 * used.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Grid extends RelativeLayout {
    /**
     * When true, the grid background is drawn and touch downs open the drawer or close the
     * console.
     */
    public boolean editmode = false;
    /**
     * Guards init so the cell size and field are computed only once per instance.
     */
    boolean inited = false;
    Bitmap background;

    Animation omhoog;
    Animation omlaag;
    LinearLayout lade, settingslade;
    Settings settings;

    Console console;
    /**
     * The control the console acts on; placeconsole sets it, and Delete or a failed drop clears it
     * to null.
     */
    ControlView viewwithfocus;
    List<ControlView> Viewslist;

    /**
     * Reused for every cell in reloadbackground instead of allocating a Rect per cell.
     */
    Rect dst = new Rect(0,0,0,0);
    /**
     * opx is the focused control's pixel rect at touch down, and ops is its inclusive cell rect,
     * which is null for a control without a position yet.
     */
    Rect opx;
    Rect ops;

    /**
     * Console coordinates at touch down; OnMove adds the drag offsets to these.
     */
    float startconsolex;
    float startconsoley;

    /**
     * Pixel side of one cell, equal to the canvas width divided by horizontalcount.
     */
    float sizesquare;
    Bitmap buttonadd;
    Field field;
    int horizontalcount;
    int verticalcount;

    /**
     * Translucent frame that shows the target cells during a drag: white when free, red when
     * blocked.
     */
    FrameLayout ghost;

    public Grid(Context context) {
        super(context);
        Viewslist = new ArrayList<ControlView>();
    }

    public Grid(Context context,  @Nullable final AttributeSet attrs) {
        super(context,attrs);
        Viewslist = new ArrayList<ControlView>();
        console = new Console(context);
        addView(console);
        console.setVisibility(INVISIBLE);

        buttonadd = BitmapFactory.decodeResource(getResources(), R.drawable.editmode);

        console.SetMoveEventListener(new Console.MoveEventListener() {
            @Override
            public void OnDown(int actie) {
                // The offsets passed to OnMove are relative to this touch down, so the start
                // position is stored for later addition.
                startconsolex = console.getX();
                startconsoley = console.getY();

                // verkrijg posities van viewwithfocus
                if(viewwithfocus.position == null){
                    // A control with no position is not yet in the field, so its pixel rect is one
                    // cell square at its current coordinates.
                    ops = null;
                    opx = new Rect((int)viewwithfocus.getX(),(int)viewwithfocus.getY(),(int)viewwithfocus.getX()+(int)sizesquare,(int)viewwithfocus.getY()+(int)sizesquare);
                }else {
                    ops = new Rect(viewwithfocus.position);
                    opx = new Rect((int) (ops.left * sizesquare), (int) (ops.top * sizesquare), (int) ((ops.right + 1) * sizesquare), (int) ((ops.bottom + 1) * sizesquare));
                    // Frees the control's own cells so isfree during the drag does not report the
                    // control itself as blocking.
                    field.placerect(ops,false);
                }

                // initialize ghost
                Rect nps = new Rect(Math.round(opx.left/sizesquare),Math.round(opx.top/sizesquare),Math.round(opx.right/sizesquare)-1,Math.round(opx.bottom/sizesquare)-1);
                // Each pixel edge is rounded to cells and right/bottom drop by one to make the
                // rect inclusive. For example, with sizesquare 100 a span of 200..400 px gives
                // cells 2..3.
                ghost.setX(nps.left * sizesquare);
                ghost.setY(nps.top * sizesquare);
                LayoutParams ghostparams = new LayoutParams(opx.right - opx.left, opx.bottom - opx.top);
                ghost.setLayoutParams(ghostparams);
                ghost.setVisibility(VISIBLE);
                ghost.bringToFront();

                // console bovenop
                console.bringToFront();

                // Redraws so the freed cells show the add icon under the dragged control.
                reloadbackground();
            }

            @Override
            public void OnMove(float ix, float iy, int actie) {
                float viewx = startconsolex+ix;
                float viewy = startconsoley+iy;
                console.setX(viewx);
                console.setY(viewy);


                // verkrijg opdracht van app en verwerk deze (vergroten, verkleinen of verplaatsen)
                int x = (int)Math.round(ix*1.5);
                // The finger offset is scaled by 1.5, so a 20 px drag moves the control or edge 30
                // px.
                int y = (int)Math.round(iy*1.5);
                Rect npx = new Rect(opx.left,opx.top,opx.right,opx.bottom);
                // Action 0 shifts all four edges. The blocks below move a single edge for actions
                // 1 to 4, and action 5 moves right and bottom together. For other control types,
                // only action 0 changes the rect.
                if(actie ==0){// move
                    npx.left += x;
                    npx.top += y;
                    npx.right += x;
                    npx.bottom += y;
                }

                // two sided console
                if(viewwithfocus instanceof Slider | viewwithfocus instanceof Button | viewwithfocus instanceof Mailbox ) {
                    if (actie == 1)//up
                        npx.top += y;
                    if (actie == 2 || actie == 5)//right
                        npx.right += x;
                    if (actie == 3 || actie == 5)//down
                        npx.bottom += y;
                    if (actie == 4)//left
                        npx.left += x;
                }
                // four sided console
                if(viewwithfocus instanceof Joystick | viewwithfocus instanceof Colorsensor) {
                    if (actie == 1)//up
                        npx.top += y;
                    if (actie == 2 || actie == 5)//right
                        npx.right += x;
                    if (actie == 3 || actie == 5)//down
                        npx.bottom += y;
                    if (actie == 4)//left
                        npx.left += x;
                }

                // verkrijg grootte en positie
                Rect nps = new Rect(Math.round(npx.left/sizesquare),Math.round(npx.top/sizesquare),Math.round(npx.right/sizesquare)-1,Math.round(npx.bottom/sizesquare)-1);

                // als veld vrij, verplaats ghost en klik-viewwithfocus
                if(field.isfree(nps) && (nps.right - nps.left >=0) && ((nps.bottom - nps.top) >=0)){
                    // The cell rect must be free, inside the grid and at least one cell each way.
                    // With sizesquare 100, a 40 px wide rect at 200 gives left 2 and right
                    // round(2.4)-1 = 1, so it is rejected. When accepted, the ghost snaps to whole
                    // cells while the view follows the exact pixel rect.
                    LayoutParams ghostparams = new LayoutParams((int)((nps.right - nps.left+1)*sizesquare),(int)((nps.bottom -nps.top+1)*sizesquare));
                    ghost.setLayoutParams(ghostparams);
                    ghost.setX(nps.left * sizesquare);
                    ghost.setY(nps.top * sizesquare);
                    ghost.setBackgroundColor(Color.argb(150,255,255,255));

                    // verplaats view
                    viewwithfocus.setY(npx.top);
                    viewwithfocus.setX(npx.left);


                    LayoutParams viewparams = new LayoutParams(npx.right - npx.left, npx.bottom-npx.top);
                    viewwithfocus.setLayoutParams(viewparams);
                }else{
                    // A blocked target turns the ghost red. A pure move still lets the view follow
                    // the finger, but a resize stays at its last accepted size.
                    ghost.setBackgroundColor(Color.argb(150,255,0,0));
                    if(actie ==0){// only move
                        viewwithfocus.setY(npx.top);
                        viewwithfocus.setX(npx.left);


                        LayoutParams viewparams = new LayoutParams(npx.right - npx.left, npx.bottom-npx.top);
                        viewwithfocus.setLayoutParams(viewparams);
                    }

                }
            }

            @Override
            public void OnUp() {
                // The ghost holds the last accepted cell rect, or the start rect from OnDown if
                // nothing was accepted. That start rect may be occupied or outside the grid, hence
                // the check below.
                ghost.setVisibility(INVISIBLE);
                int newposx = Math.round(ghost.getX()/sizesquare);
                int newposy = Math.round(ghost.getY()/sizesquare);
                // Pixel sizes become inclusive cell spans, clamped so the control covers at least
                // one cell.
                int newsizex = Math.round(ghost.getWidth()/sizesquare)-1;
                int newsizey = Math.round(ghost.getHeight()/sizesquare)-1;
                if(newsizex < 0)
                    newsizex = 0;
                if(newsizey < 0)
                    newsizey = 0;
                // If these cells are taken or fall outside the grid, the control is removed
                // instead of being placed.
                Rect newplace = new Rect(newposx,newposy,newposx+newsizex,newposy+newsizey);

                // als veld niet vrij, verwijder klik-viewwithfocus
                if(field.isfree(newplace.left,newplace.top,newplace.right,newplace.bottom)) {
                    // place control
                    //add field

                    field.placerect(newplace.left,newplace.top,newplace.right,newplace.bottom,true);

                    // Stores the inclusive cell rect that placecontrol and Delete read back.
                    viewwithfocus.position = newplace;

                    // place view
                    viewwithfocus.setX(newposx * sizesquare);
                    viewwithfocus.setY(newposy * sizesquare);
                    LayoutParams viewparams = new LayoutParams((int)((newsizex + 1) * sizesquare), (int)((newsizey +1) * sizesquare));
                    viewwithfocus.setLayoutParams(viewparams);
                }else {
                    // place not free: remove control
                    Viewslist.remove(viewwithfocus);
                    removeView(viewwithfocus);
                    viewwithfocus = null;
                    console.setVisibility(INVISIBLE);
                    console.isplaced = false;
                }

                // With viewwithfocus null this only hides the console; otherwise it re-centres the
                // console over the snapped control.
                placeconsole(viewwithfocus,false);
                reloadbackground();
            }

            @Override
            public void Settings() {
                // Uses the drawer and animation supplied by givelade.
                settingslade.startAnimation(omhoog);
                settingslade.setVisibility(VISIBLE);
                settings.loadsettings(viewwithfocus);
                }

            @Override
            public void Delete() {
                // delete viewwithfocus
                Viewslist.remove(viewwithfocus);
                // The control's position must be set here, because its cells are cleared from that
                // rect.
                removeView(viewwithfocus);

                // remove field
                field.placerect(viewwithfocus.position,false);

                // make viewwithfocus null and console invisible
                viewwithfocus = null;
                console.setVisibility(INVISIBLE);
                console.isplaced = false;
                reloadbackground();
            }
        });

        // The ghost is added after the console; the bringToFront calls in OnDown then put the
        // console above the ghost.
        ghost = new FrameLayout(context);
        ghost.setBackgroundColor(Color.argb(150,255,255,255));
        ghost.setVisibility(INVISIBLE);
        addView(ghost);

        // ViewGroups skip onDraw by default; this turns drawing on so the edit background appears.
        setWillNotDraw(false);

    }

    public void givelade(LinearLayout lade, LinearLayout settingslade, Animation omhoog, Animation omlaag){
        this.lade = lade;
        this.settingslade = settingslade;
        // Expects a Settings view at child index 1 of settingslade; anything else makes the cast
        // throw.
        settings = (Settings)settingslade.getChildAt(1);
        this.omlaag = omlaag;
        this.omhoog = omhoog;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // init needs the canvas size, so the first draw is what sets up the grid.
        init(canvas);
        if(editmode)
            canvas.drawBitmap(background,0, 0,null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, in or out of edit mode, so touches never pass to views below
        // the grid.
        final int action = event.getActionMasked();
        if(editmode) {
            switch (action)
            {
                // A tap on empty grid first closes an open console; only when none is open does it
                // slide up the drawer.
                case MotionEvent.ACTION_DOWN:
                    if(console.isplaced){
                        console.setVisibility(INVISIBLE);
                        console.isplaced = false;
                    }else
                    {
                        lade.startAnimation(omhoog);
                        lade.setVisibility(VISIBLE);
                    }

                    break;
            }
            invalidate();
        }
        return true;
    }

    /**
     * Centres the console over cv and keeps it inside the grid unless forcepos is true. A null cv
     * just hides the console.
     */
    void placeconsole(ControlView cv, boolean forcepos){
        invalidate();
        if(cv != null) {
            console.isplaced = true;
            console.setVisibility(VISIBLE);
            viewwithfocus = cv;
            float viewx = cv.getX();
            float viewy = cv.getY();

            float centerx;
            float centery;
            // A width of 0 means cv is not laid out yet, so one cell is assumed; an unmeasured
            // console is assumed to be 500 by 500. For example, cv at x 100 with width 200 gives
            // centerx 200 and consolex -50, which is clamped to 0.
            if (cv.getWidth() != 0) {
                centerx = cv.getX() + cv.getWidth() / 2;
                centery = cv.getY() + cv.getHeight() / 2;
            } else {
                centerx = cv.getX() + sizesquare / 2;
                centery = cv.getY() + sizesquare / 2;
            }
            float w;
            float h;
            if (console.getWidth() != 0) {
                w = console.getWidth();
                h = console.getHeight();
            } else {
                w = 500;
                h = 500;
            }
            float consolex = centerx - w / 2;
            float consoley = centery - h / 2;
            float gridwidth = getWidth();
            float gridheight = getHeight();

            if(!forcepos) {
                // console gaat niet buiten veld
                if (consolex + w > gridwidth) consolex = gridwidth - w;
                // The left clamp runs after the right clamp, so a console wider than the grid ends
                // at 0.
                if (consolex < 0) consolex = 0;
                if (consoley + h > gridheight) consoley = gridheight - h;
                if (consoley < 0) consoley = 0;
            }

            // set console in place and add information
            console.setX(consolex);
            console.setY(consoley);


            // Slider, Button and Mailbox use mode 0 and Joystick and Colorsensor use mode 1; other
            // types keep the console's previous mode.
            if (cv instanceof Slider | cv instanceof Button | cv instanceof Mailbox )
                console.setmode(0);
            if (cv instanceof Joystick | cv instanceof Colorsensor)
                console.setmode(1);

            // console en view bovenop
            viewwithfocus.bringToFront();
            // The console is raised after the view so it stays on top.
            console.bringToFront();
        }else {
            console.setVisibility(INVISIBLE);
            console.isplaced = false;
        }
    }

    void init(Canvas canvas)
    {
        if(!inited){
            // initialize field size by first loading in
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            // inited is set first, so a failure is not retried on later draws. A stored position
            // outside a smaller field throws on the array index and ends in the catch below.
            try {
                inited = true;
                // For example, width 1080 and horizontalcount 12 give sizesquare 90; height 1500
                // then gives 16 rows, leaving a 60 px strip unused.
                sizesquare = ((float)width/(float)horizontalcount);
                verticalcount = (int)(height/sizesquare);
                field = new Field(horizontalcount,verticalcount);

                // Do everything in try and catch, if screensize change, load error NAN Problems

                // add stored controlviews and place in field
                for (ControlView controlView : Viewslist)
                    placecontrol(controlView);
            }catch (Throwable e){
                Toast toast = Toast.makeText(getContext(),"Error loading view. Screensize might have changed.",Toast.LENGTH_LONG);
                toast.show();
                removeAllViews();
                // After a failure, every cell is marked free again.
                for (int i = 0; i<field.array.length; i++)
                    field.array[i] = false;
            }

            // create background and draw editmode on it
            background = Bitmap.createBitmap(width,height, Bitmap.Config.RGB_565);
            // The bitmap matches the canvas size and uses RGB_565, which has no alpha.
            reloadbackground();
        }
    }

    /**
     * Lays out a control at its position in cells, adds it, lets a tap on it toggle the console,
     * marks its cells in the field and fills its settings summary. Needs init to have run.
     */
    void placecontrol(final ControlView controlView)
    {
        // Size comes from the inclusive cell span: a position from column 1 to 2 with sizesquare
        // 90 gives 180 px.
        LayoutParams viewparams = new LayoutParams((int)(sizesquare*(controlView.position.right-controlView.position.left+1)),(int)(sizesquare*(controlView.position.bottom-controlView.position.top+1)));
        controlView.setLayoutParams(viewparams);
        addView(controlView);
        controlView.setX(controlView.position.left*sizesquare);
        controlView.setY(controlView.position.top*sizesquare);

        // A tap on a control hides the console if one is shown, and otherwise places the console
        // on this control.
        controlView.SetFocusListener(new ControlView.FocusEventListener() {
            @Override
            public void OnFocus(ControlView controlview) {
                if (console.isplaced) {
                    console.setVisibility(INVISIBLE);
                    console.isplaced = false;
                } else {
                    placeconsole(controlView, false);
                }
            }
        });

        // Cells are marked taken without a free check, so overlapping stored positions simply
        // share cells.
        field.placerect(controlView.position, true);

        // Copies the summary from the settings object that belongs to each control type.
        if(controlView instanceof Slider)
            controlView.settingsinfo = ((Slider) controlView).sliderSettings.GetInfo();
        if(controlView instanceof Joystick)
            controlView.settingsinfo = ((Joystick) controlView).joystickSettings.GetInfo();
        if(controlView instanceof Button)
            controlView.settingsinfo = ((Button) controlView).buttonSettings.GetInfo();
        if(controlView instanceof Colorsensor)
            controlView.settingsinfo = ((Colorsensor) controlView).colorsensorSettings.GetInfo();
        if(controlView instanceof Mailbox)
            controlView.settingsinfo = ((Mailbox) controlView).mailboxSettings.GetInfo();
    }

    /**
     * Needs init to have created field and background; each free cell gets the add icon scaled to
     * the cell, and taken cells stay plain.
     */
    public void reloadbackground(){
        Canvas canvas = new Canvas(background);
        background.eraseColor(getResources().getColor(R.color.ColorBackground));
        for(int x = 0; x<horizontalcount;x++)
            for(int y = 0; y<verticalcount;y++){
                if(field.isfree(x,y,x,y)){
                    dst.left = (int)(x*sizesquare);
                    dst.top = (int)(y*sizesquare);
                    dst.right = (int)((x+1)*sizesquare);
                    dst.bottom = (int)((y+1)*sizesquare);
                    canvas.drawBitmap(buttonadd,null,dst,null);
                }
            }
    }

    /**
     * Passes the mode to each stored control; leaving edit mode hides the console inside that
     * loop.
     */
    public void seteditmode(boolean b){
        editmode = b;

        for (ControlView controlView : Viewslist) {
            controlView.seteditmode(b);
            if(!b)
                console.setVisibility(INVISIBLE);
        }
        invalidate();
    }

    /**
     * Returns a rect of the same size with its top-left at (x, y); for example, (2,3,4,5) moved to
     * (0,0) gives (0,0,2,2).
     */
    public Rect moverectto(Rect r, int x, int y){
        return new Rect(x,y,r.right + x - r.left, r.bottom + y - r.top);
    }

    /**
     * Row-major occupancy map of the cells: index x + y*width, true meaning taken, and every rect
     * inclusive on all four sides.
     */
    class Field{
        int width;
        boolean[] array;


        /**
         * The row count is not stored; callers derive it as array.length / width.
         */
        Field(int w,  int h){
            width = w;
            array = new boolean[w * h];
        }

        /**
         * There is no bounds check, so callers must keep the rect inside the grid; an x past width
         * lands in the next row.
         */
        void placerect(int rx1, int ry1, int rx2, int ry2,boolean b){
            for(int x = rx1; x <= rx2;x++ )
                for(int y = ry1; y<= ry2; y++)
                    array[x+y*width] = b;
        }

        void placerect(Rect r,boolean b){
            for(int x = r.left; x <= r.right;x++ )
                for(int y = r.top; y<= r.bottom; y++)
                    array[x+y*width] = b;
        }

        boolean isplaced(int x, int y){
            return array[x+y*width];
        }

        /**
         * An inverted rect skips both loops and returns true, which is why OnMove checks the size
         * separately.
         */
        boolean isfree(int rx1, int ry1, int rx2, int ry2){
            //rect outside area
            if(rx1 < 0 | rx2 >= width | ry1 < 0 | ry2 >= array.length/width)
                return false;

            // With width 12 and an array of 192 there are 16 rows, so any rect reaching column 12
            // or row 16 has already been rejected.
            for(int x = rx1; x <= rx2; x++)
                for(int y = ry1; y <= ry2; y++)
                    if(array[x+y*width] == true)
                        return false;

            return true;
        }

        boolean isfree(Rect r){
            // Same rules as the coordinate version, applied to a Rect.
            if(r.left < 0 | r.right >= width | r.top < 0 | r.bottom >= array.length/width)
                return false;

            for(int x = r.left; x <= r.right; x++)
                for(int y = r.top; y <= r.bottom; y++)
                    if(array[x+y*width] == true)
                        return false;
            return true;
        }
    }
}
