/*
 * Builds one tab of the controller: a tab button and a frame, each sharing a horizontal
 * LinearLayout equally with its siblings. The page layout is inflated into the frame, and its grid
 * gets gridsize as its horizontalcount. Drawer views and edit mode are passed straight to the
 * grid.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class Page
{
    View page;
    android.widget.Button TabButton;
    Grid grid;
    FrameLayout frameLayout;
    boolean editmode = false;

    Page(android.content.Context context, int gridsize)
    {
        TabButton = new android.widget.Button(new ContextThemeWrapper(context, R.style.tabbutton), null, 0);
        LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // With width 0 and weight 1, the weight alone sets the width, so the tab buttons share the
        // row equally.
        buttonparams.width = 0;
        TabButton.setLayoutParams(buttonparams);

        frameLayout = new FrameLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        layoutParams.width = 0;
        frameLayout.setLayoutParams(layoutParams);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with a root attaches the layout to frameLayout and returns that root, so page
        // is the frame and the grid is found inside it.
        page = layoutInflater.inflate(R.layout.page, frameLayout);
        grid = page.findViewById(R.id.grid);
        grid.horizontalcount = gridsize;
    }

    public void givelade(LinearLayout lade, LinearLayout settingslade, Animation omhoog, Animation omlaag)
    {
        grid.givelade(lade,settingslade,omhoog,omlaag);
    }

    public void seteditmode(boolean editmode)
    {
        this.editmode = editmode;
        grid.seteditmode(editmode);
    }
}
