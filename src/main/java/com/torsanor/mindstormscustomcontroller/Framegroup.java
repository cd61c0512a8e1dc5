/*
 * A LinearLayout whose background shows an enabled or disabled drawable. Enable swaps that
 * drawable, then walks the whole view tree below the group and gives every nested group and leaf
 * view the same enabled state.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Framegroup extends LinearLayout {
    public Framegroup(Context context) {
        super(context);
        setBackgroundResource(R.drawable.enabledframegroup);
    }

    public Framegroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.enabledframegroup);
    }

    public void Enable(boolean b)
    {
        if(b)
            setBackgroundResource(R.drawable.enabledframegroup);
        else
            setBackgroundResource(R.drawable.disabledframegroup);

        Enablechilds(this,b);
    }

    public void Enablechilds(ViewGroup v, boolean b)
    {
        v.setEnabled(b);
        for (int i = 0; i < v.getChildCount(); i++) {
            // Nested groups recurse, so each group's own setEnabled runs at the top of its call
            // before any of its children are reached.
            if(v.getChildAt(i) instanceof ViewGroup)
                Enablechilds((ViewGroup)v.getChildAt(i),b);
            else
                v.getChildAt(i).setEnabled(b);
        }
    }

}
