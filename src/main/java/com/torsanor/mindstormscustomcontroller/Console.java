/*
 * Editing frame laid over a control in the edit view, with drag handles, a settings button and a
 * delete button. Init inflates R.layout.console into this frame, finds the handles and gives each
 * a DragButton listener. Each listener forwards presses, drags and releases to the single
 * MoveEventListener with a fixed action code: 0 move, 1 up, 2 right, 3 down, 4 left, 5
 * bottom-right corner. Each press dims every control through ismoving, and each release restores
 * it. setmode switches between free scaling and equal scaling, where only the corner handle stays
 * visible and its drag is averaged.
 */
package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/* Console - FrameLayout
*
*  In the editview, a grabbable element can be dropped on the screen.
*  This card can have multiple buttons for scaling and movements.
*  For this reason, the Console extends a frame layout.
*
* */
public class Console extends FrameLayout
{
	//View containing the contents
	View views;

	boolean isplaced;
	
	//Initiate initiating
	Console(Context context)
	{
		super(context);
		Init(context);
	}
	Console(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		Init(context);
	}
	
	//Raised event for button clicks of this console
	public interface MoveEventListener {
		void OnDown(int action);
		void OnUp();
		void OnMove(float x, float y, int action);
		void Settings();
		void Delete();
	}
	
	//Properties, containers, stuff
	MoveEventListener listener;
	ConstraintLayout consolebase;
	DragButton left;
	DragButton right;
	DragButton up;
	DragButton down;
	DragButton rightdown;
	DragButton move;
	android.widget.Button settings;
	android.widget.Button delete;

	//possible values: 0 = fullscale, 1 = scaleequal
	int mode;
	
	//Start properties for maintaining functionality
	float startviewx;
	float startviewy;
	void Init(Context context)
	{

		mode = 0;
		
		//Inflate drag buttons layout
		views = View.inflate(context, R.layout.console, this);
		
		//Find the drag buttons defined in the XML
		left = findViewById(R.id.scaleleftbutton);
		right = findViewById(R.id.scalerightbutton);
		up = findViewById(R.id.scaleupbutton);
		down = findViewById(R.id.scaledownbutton);
		rightdown = findViewById(R.id.scalerightdownbutton);
		move = findViewById(R.id.movebutton);
		consolebase = findViewById(R.id.consolebase);
		//Set touchlisteners
		rightdown.SetMoveEventListener(new DragButton.MoveEventListener() {
			@Override
			public void OnMove(float x, float y)
			{
				//In equal scaling mode both axes get the average
				float average = (x + y) / 2;
				if(mode == 0)
					FireMove(x,y,5);
				if(mode == 1)
					FireMove(average,average,5);
			}
			
			@Override
			public void OnUp()
			{
				FireUp();
			}
			
			@Override
			public void OnDown() {
				FireDown(5);
			}
		});
		//The middle button moves the console.
		move.SetMoveEventListener(new DragButton.MoveEventListener()
		{
			@Override
			public void OnMove(float x, float y)
			{
				FireMove(x,y,0);
			}
			@Override
			public void OnUp()
			{
				FireUp();
			}
			@Override
			public void OnDown() {
				FireDown(0);
			}
		});
		//Set listeners for directional buttons
		up.SetMoveEventListener(new DragButton.MoveEventListener()
		{
			@Override
			public void OnMove(float x, float y)
			{
				FireMove(x,y,1);
			}
			@Override
			public void OnUp()
			{
				FireUp();
			}
			@Override
			public void OnDown() {
				FireDown(1);
			}
		});
		right.SetMoveEventListener(new DragButton.MoveEventListener()
		{
			@Override
			public void OnMove(float x, float y)
			{
				FireMove(x,y,2);
			}
			@Override
			public void OnUp()
			{
				FireUp();
			}
			@Override
			public void OnDown() {
				FireDown(2);
			}
		});
		down.SetMoveEventListener(new DragButton.MoveEventListener()
		{
			@Override
			public void OnMove(float x, float y)
			{
				FireMove(x,y,3);
			}
			@Override
			public void OnUp()
			{
				FireUp();
			}
			@Override
			public void OnDown() {
				FireDown(3);
			}
		});
		left.SetMoveEventListener(new DragButton.MoveEventListener()
		{
			@Override
			public void OnMove(float x, float y)
			{
				FireMove(x,y,4);
			}
			@Override
			public void OnUp()
			{
				FireUp();
			}
			@Override
			public void OnDown()
			{
				FireDown(4);
			}
		});

		//Set listeners for properties
		settings = findViewById(R.id.settingsbutton);
		// settings and delete are looked up only after the handle listeners are attached, yet
		// ismoving also needs them; both are set before Init returns, so they exist before any
		// touch can reach a handle.
		settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				bringsettings();
			}
		});

		delete = findViewById(R.id.consoledeletebutton);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				delete();
			}
		});
		
	}
	
	//event binder
	public void SetMoveEventListener(MoveEventListener inputlistener)
	{
		listener = inputlistener;
	}
	
	//Relay commands
	private void FireMove(float dx, float dy, int action)
	{
		// Each relay checks for a null listener, so events raised before SetMoveEventListener is
		// called are dropped.
		if(listener != null)
		{
			listener.OnMove(dx,dy,action);
		}
	}
	private void FireDown(int action)
	{
		// Dimming happens before and regardless of the listener check, so the controls fade even
		// when no listener is bound.
		ismoving(true);
		if(listener != null)
		{
			listener.OnDown(action);
		}
	}
	private void FireUp()
	{
		ismoving(false);
		if(listener != null)
		{
			listener.OnUp();
		}
	}
	private void bringsettings()
	{
		if(listener != null)
		{
			listener.Settings();
		}
	}
	public void delete()
	{
		if(listener != null)
		{
			listener.Delete();
		}
	}
	/**
	 * true sets all eight controls to 30% opacity while a drag is in progress; false restores full
	 * opacity.
	 */
	public void ismoving(boolean value)
	{
		if(!value)
		{
			left.setAlpha(1);
			right.setAlpha(1);
			down.setAlpha(1);
			up.setAlpha(1);
			move.setAlpha(1);
			rightdown.setAlpha(1);
			delete.setAlpha(1);
			settings.setAlpha(1);
		}
		else
		{
			left.setAlpha(0.3f);
			right.setAlpha(0.3f);
			down.setAlpha(0.3f);
			up.setAlpha(0.3f);
			move.setAlpha(0.3f);
			rightdown.setAlpha(0.3f);
			delete.setAlpha(0.3f);
			settings.setAlpha(0.3f);
		}
	}
	
	/**
	 * mode is stored for any value, but only 0 and 1 change handle visibility. Mode 1 hides the
	 * four edge handles with INVISIBLE, which keeps their layout space, and leaves only the corner
	 * handle for scaling.
	 */
	public void setmode(int value)
	{
		this.mode = value;
		if(value == 0)
		{
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
			down.setVisibility(View.VISIBLE);
			up.setVisibility(View.VISIBLE);
			rightdown.setVisibility(View.VISIBLE);
		}
		if(this.mode == 1)
		{
			left.setVisibility(View.INVISIBLE);
			right.setVisibility(View.INVISIBLE);
			down.setVisibility(View.INVISIBLE);
			up.setVisibility(View.INVISIBLE);
			rightdown.setVisibility(View.VISIBLE);
		}
	}
}
