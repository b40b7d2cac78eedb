/*
 * Mutable settings bean for one burn. It is serializable and cloneable, so a copy can be kept or
 * sent.
 */
package com.qualatia.util.discburning;

import java.io.Serializable;

/**
 * The choices for one burn: device, speed and what to do before and after.
 */
public class BurnSetupProperties implements Serializable, Cloneable
{
	private static final long serialVersionUID = -5005472911866290845L;

	/**
	 * Null until set, meaning no device has been chosen.
	 */
	private BurnDeviceID burnDeviceID;
	/**
	 * In KB/sec; 0.0 lets the device burn as fast as it can.
	 */
	private double burnSpeedMax;
	/**
	 * By default the disc is ejected and verified, and it is neither left appendable nor
	 * test-burned.
	 */
	private boolean ejectAfterBurn = true;
	private boolean verifyBurn = true;
	private boolean leaveDiscAppendable;
	private boolean testBurn;

	public BurnSetupProperties()
	{
	}

	public BurnDeviceID getBurnDeviceID()
	{
		return burnDeviceID;
	}

	public void setBurnDeviceID(BurnDeviceID burnDeviceID)
	{
		this.burnDeviceID = burnDeviceID;
	}

	public double getBurnSpeedMax()
	{
		return burnSpeedMax;
	}

	public void setBurnSpeedMax(double burnSpeedMax)
	{
		this.burnSpeedMax = burnSpeedMax;
	}

	public boolean isEjectAfterBurn()
	{
		return ejectAfterBurn;
	}

	public void setEjectAfterBurn(boolean ejectAfterBurn)
	{
		this.ejectAfterBurn = ejectAfterBurn;
	}

	public boolean isVerifyBurn()
	{
		return verifyBurn;
	}

	public void setVerifyBurn(boolean verifyBurn)
	{
		this.verifyBurn = verifyBurn;
	}

	public boolean isLeaveDiscAppendable()
	{
		return leaveDiscAppendable;
	}

	public void setLeaveDiscAppendable(boolean leaveDiscAppendable)
	{
		this.leaveDiscAppendable = leaveDiscAppendable;
	}

	public boolean isTestBurn()
	{
		return testBurn;
	}

	public void setTestBurn(boolean testBurn)
	{
		this.testBurn = testBurn;
	}

	/**
	 * Shallow copy from Object.clone. The clone shares the same BurnDeviceID object, which has a
	 * final field. Because the class is Cloneable, the declared exception is not thrown here.
	 */
	public BurnSetupProperties clone() throws CloneNotSupportedException
	{
		return (BurnSetupProperties)super.clone();
	}
}
