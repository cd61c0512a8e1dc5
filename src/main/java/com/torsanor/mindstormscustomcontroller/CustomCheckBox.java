package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/* CustomCheckBox - CheckBox
* A CheckBox that can be set without firing its listener, as BetterSwitch does for switches.
* */
public class CustomCheckBox extends CheckBox
{
	private OnCheckedChangeListener myListener = null;

	public CustomCheckBox(Context context)
	{
		super(context);
	}

	public CustomCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
	{
		myListener = listener;
		super.setOnCheckedChangeListener(listener);
	}

	/**
	 * With notify false the state changes without calling the listener.
	 */
	public void setChecked(boolean value, boolean notify)
	{
		if (notify)
		{
			setChecked(value);
			return;
		}
		super.setOnCheckedChangeListener(null);
		setChecked(value);
		super.setOnCheckedChangeListener(myListener);
	}
}
