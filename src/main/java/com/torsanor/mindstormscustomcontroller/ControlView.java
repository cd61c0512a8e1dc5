package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/* ControlView - RelativeLayout
* This is a custom view class/implementation.
* It helps maintaining functionality between all the settings, device, and control settings.
*
* Also implements an "Edit overlay" view.
* - Showing the settings of the sensor/button
*
* RelativeLayout inheritance in ControlView is useful to place views in the editview.
* */
public class ControlView extends RelativeLayout
{
	/**
	 * Every control starts in dummy mode, with an overlay that forwards touches to dummylistener.
	 */
	public ControlView(Context context)
	{
		super(context);
		this.setWillNotDraw(false);
		setdummymode(true);
	}
	public ControlView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		this.setWillNotDraw(false);
		setdummymode(true);
	}
	//Raise an event if we come in focus
	public interface FocusEventListener
	{
		void OnFocus(ControlView controlView);
	}
	
	//Settings
	//info results
	String settingsinfo;
	//borders
	Rect position;
	
	//Misc functional settings
	TextView textView;
	FocusEventListener listener;

	OnDummyTouchListener dummylistener;

	boolean editmode;
	boolean dummymode = true;
	
	public void SetInfo(String input)
	{
		settingsinfo = input;
		// The text is kept even without a textView, so loadeditoverlay can show it later.
		if(textView != null)
			textView.setText(settingsinfo);
	}
	
	/**
	 * Edit and dummy mode exclude each other: each setter clears the other flag. Turning a mode
	 * off removes all child views, the overlay included.
	 */
	public void seteditmode(boolean input)
	{
		this.editmode = input;
		this.dummymode = false;
		//Set the new overlay
		if(editmode)
			//set the bg of the editable overlay
			loadeditoverlay();
		else
			removeAllViews();
		//force refresh
		invalidate();
	}

	public void setdummymode(boolean input)
	{
		this.dummymode = input;
		this.editmode = false;
		//Set the new overlay
		if(dummymode)
			loaddummyoverlay();
		else
			removeAllViews();
	}
	
	void loadeditoverlay()
	{
		//Empty current overlay if existing
		removeAllViews();
		//Load the other overlay
		inflate(getContext(),R.layout.editoverlay, this);
		//get the root
		ViewGroup editoverlay = (ViewGroup) getChildAt(0);
		
		editoverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				FireEvent(ControlView.this);
			}
		});
		
		textView = (TextView) editoverlay.getChildAt(0);
		textView.setText(settingsinfo);
	}

	void loaddummyoverlay()
	{
		//Empty current overlay if existing
		removeAllViews();
		//Load the other overlay
		DummyOverlayBackground dob = new DummyOverlayBackground(this.getContext());
		this.addView(dob);

		dob.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				FireDummyEvent(event,ControlView.this);
				// Returning false lets the touch continue to other handlers after it has been
				// reported.
				return false;
			}
		});
	}
	
	//event binder
	public void SetFocusListener(FocusEventListener inputlistener)
	{
		listener = inputlistener;
	}
	
	//Raise an event
	private void FireEvent(ControlView seenfrom)
	{
		if(listener != null)
		{
			listener.OnFocus(seenfrom);
		}
	}

	public interface OnDummyTouchListener {
		void OnDummyTouch(MotionEvent motionEvent, ControlView seenFrom);
	}

	//event binder
	public void SetOnDummyTouchListener(OnDummyTouchListener inputlistener)
	{
		dummylistener = inputlistener;
	}

	//Raise an event
	private void FireDummyEvent(MotionEvent motionEvent, ControlView seenfrom)
	{
		if(dummylistener != null)
		{
			dummylistener.OnDummyTouch(motionEvent,seenfrom);
		}
	}
}
