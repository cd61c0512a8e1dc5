package com.torsanor.mindstormscustomcontroller;

/* Device
* A class which stores the types of devices and their connected device
* */
public class Device
{
	/**
	 * A plain Device matches neither EV3 nor NXT checks, so controls holding one send nothing.
	 */
	public Device()
	{
		type = NOT_SPECIFIED;
		devicename = "NotSpecified";
	}
	//Device types
	private static final int NOT_SPECIFIED = 196;
	public static final int NXT_2 = 776;
	public static final int EV3_2 = 571;
	public int type;
	//name of the connected device
	public String devicename;
}
