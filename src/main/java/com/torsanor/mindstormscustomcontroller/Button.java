package com.torsanor.mindstormscustomcontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/* Button - ControlView
*
*  Useful button, can be configured to send a mailbox or send a speed to the selected port(s)
* */
public class Button extends ControlView
{
	//Colours of the button
	Paint background = new Paint();
	Paint green = new Paint();
	Paint enabledbutton = new Paint();
	Paint disabledbutton = new Paint();


	//Boolean to check wether the button is pressed / toggled
	boolean pressed = false;
	
	public Button(Context context)
	{
		super(context);
		setWillNotDraw(false);
		// buttonSettings is declared further down, but field initializers run once super()
		// returns, so it is already set here.
		SetInfo(buttonSettings.GetInfo());
		Init();
	}
	
	public Button(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setWillNotDraw(false);
		SetInfo(buttonSettings.GetInfo());
		Init();
	}

	//Instance of the custom "settings" class button.
	ButtonSettings buttonSettings = new ButtonSettings();
	
	/*Settings - Button
	* - device
	* - mailbox: whether it sends a mailbox or direct commands
	* - Ports
	* - mailbox NXT - Integer
	* - mailbox EV3 - Text
	* - Toggle: Extra function, remember is´t toggled or not
	* - power: Speed i which to start the port
	*
	*/
	public class ButtonSettings
	{

		public String GetInfo(){
			String value  = "Button";
			value = value + "\n" + device.devicename;
			//If mailbox output, display the mailbox
			if(mailbox)
			{
				value = value + "\nMailbox";
				value = value + "\nBoolean";
				if(device instanceof EV3)
					value = value + "\nBox: " + EV3mailbox;
				else if (device instanceof NXT)
					value = value + "\nBox: " + String.valueOf(NXTmailbox);
			}
			//Else display the ports and speed.
			else {
				value = value + "\nDirect";
				//build the port list
				value = value + "\nPorts: ";
				// ports is a bitmask: 1 = A, 2 = B, 4 = C, 8 = D. For example, ports 5 lists "AC".
				if ((ports & 1) == 1)
					value = value + "A";
				if ((ports & 2) == 2)
					value = value + "B";
				if ((ports & 4) == 4)
					value = value + "C";
				if ((ports & 8) == 8)
					value = value + "D";
				//Add the speed
				value = value + "\nSpeed: " + power;
				//If inverted, display that
				if (direction)
					value = value + "\nInverted";
			}
			//If toggle is on, show "Toggle"
			if(toggle)
				value = value + "\nToggle";
			return value;
		}

		//Device settings
		public Device device = new Device();

		//Mailbox settings
		public int NXTmailbox = 0;
		public String EV3mailbox = "nameless";

		//Mailbox/Motor switch
		public boolean mailbox = true;

		//Motor settings
		public int ports = 0;
		public boolean direction = false;
		public int power;

		//extra settings
		public boolean toggle;
	}
	
	public void Init()
	{
		//Sets the colours of the button
		background.setColor(getResources().getColor(R.color.ColorInbetweenBackground));
		green.setColor(Color.GREEN);
		enabledbutton.setColor(getResources().getColor(R.color.ColorPrimaryDark));
		disabledbutton.setColor(getResources().getColor(R.color.ColorPrimary));
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		//Get the width and height of current button
		int x = canvas.getWidth();
		int y = canvas.getHeight();
		// All insets come from the shorter side. For a 130x260 button they are 10, 13 and 18 px.
		// When pressed, the green rect at 13 shows as a 5 px border around the face at 18.
		int margins = Math.min(x,y) / 13;
		int margin = Math.min(x,y) / 10;
		int marginb = Math.min(x,y) / 7;
		//Draw background
		canvas.drawRect(0,0,x,y,background);
		//Draw button and green outlines
		if(pressed)
		{
			canvas.drawRect(margin,margin,x - margin,y - margin,green);
			canvas.drawRect(marginb,marginb,x - marginb,y - marginb,enabledbutton);
		}
		else {
			canvas.drawRect(margins,margins,x - margins,y - margins,disabledbutton);
		}
	}
	
	//Switch case for mouse or finger clicks
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//If mousedown redraw
		boolean wasapress = false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// In toggle mode each down flips the state and up leaves it alone. Otherwise down
				// sets it and up clears it.
				if(buttonSettings.toggle)
					pressed = !pressed;
				else
					pressed = true;
				wasapress = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				if(!buttonSettings.toggle)
					pressed = false;
				wasapress = true;
				break;
			default:
				break;
		}
		// A command goes out on every down and up, even when toggle mode leaves pressed unchanged
		// on up, so the current state is sent again.
		if(wasapress)
		{
			if(buttonSettings.device instanceof EV3)
			{
				EV3 ev3 = (EV3)buttonSettings.device;
				if(buttonSettings.mailbox)
				{
					ev3.Mail(buttonSettings.EV3mailbox,pressed,false);
				}
				else
				{
					if(pressed)
					{
						// direction only flips the sign of power.
						ev3.MotorSpeed(buttonSettings.ports,buttonSettings.direction ? -buttonSettings.power : buttonSettings.power);
					}
					else
					{
						ev3.MotorSpeed(buttonSettings.ports,0);
					}
				}
			}
			if(buttonSettings.device instanceof NXT)
			{
				NXT nxt = (NXT)buttonSettings.device;
				if(buttonSettings.mailbox)
				{
					nxt.Mail(buttonSettings.NXTmailbox,pressed,false);
				}
				else
				{
					if(pressed)
					{
						// NXT gets one call per port index 0 to 2 from bits 1, 2 and 4. Bit 8 (D)
						// is never sent to NXT.
						if((buttonSettings.ports & 1) == 1)
						{
							nxt.MotorSpeed(0,buttonSettings.direction ? -buttonSettings.power : buttonSettings.power);
						}
						if((buttonSettings.ports & 2) == 2)
						{
							nxt.MotorSpeed(1,buttonSettings.direction ? -buttonSettings.power : buttonSettings.power);
						}
						if((buttonSettings.ports & 4) == 4)
						{
							nxt.MotorSpeed(2,buttonSettings.direction ? -buttonSettings.power : buttonSettings.power);
						}
					}
					else
					{
						if((buttonSettings.ports & 1) == 1)
						{
							nxt.MotorSpeed(0,0);
						}
						if((buttonSettings.ports & 2) == 2)
						{
							nxt.MotorSpeed(1,0);
						}
						if((buttonSettings.ports & 4) == 4)
						{
							nxt.MotorSpeed(2,0);
						}
					}
				}
			}
		}
		invalidate();
		// Consuming every event, including ACTION_DOWN, keeps the rest of the gesture coming to
		// this view.
		return true;
	}
}
