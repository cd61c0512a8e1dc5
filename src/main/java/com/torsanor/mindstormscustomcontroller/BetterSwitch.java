package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/*Switch works great, so why isn't it so great?
* There are some really small annoying things, here are solved.
* - Silently set it to checked (without firing the onstatechanged)
* - set visibility
*
* */
public class BetterSwitch extends Switch
{
	// Itself, unless it wraps another switch.
	private Switch mySwitch = this;
	private CompoundButton.OnCheckedChangeListener myListener = null;
	
	public BetterSwitch(Context context)
	{
		super(context);
	}
	
	public BetterSwitch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public BetterSwitch(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Wraps an existing Switch: the listener, checked state and visibility calls below act on that
	 * wrapped switch, not on this view.
	 */
	public BetterSwitch(Context context, Switch Switch)
	{
		this(context);
		this.mySwitch = Switch;
	}
	
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
	{
		//If applied, apply it to myListener
		if (listener != null)
		{
			// A null listener is never stored, so passing null detaches it from the switch while
			// keeping the last real listener for toggleListener to restore.
			myListener = listener;
		}
		if (mySwitch == this)
			super.setOnCheckedChangeListener(listener);
		else
			mySwitch.setOnCheckedChangeListener(listener);
	}
	
	/**
	 * The listener is removed before setChecked and restored after it, so this change fires no
	 * callback.
	 */
	public void silentlySetChecked(boolean value)
	{
		//remove current listener
		toggleListener(false);
		//Check the switch
		mySwitch.setChecked(value);
		//Give back the old listener
		toggleListener(true);
	}
	
	//private function for turning the listener on or off.
	private void toggleListener(boolean value)
	{
		if(value) setOnCheckedChangeListener(myListener);
		else setOnCheckedChangeListener(null);
	}

	public void betterSetVisibility(int visibility) {
		mySwitch.setVisibility(visibility);
	}

	public boolean BetterisChecked() {
		return mySwitch.isChecked();
	}
}
