package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.util.activation.RegistrationCode;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Registration and trial state of the executor, kept in the global preferences. The status is
 * ExecutorControl.kNotRegistered until requestTrial starts the trial, ExecutorControl.kTrialPeriod
 * for kTrialDays from its start and ExecutorControl.kTrialExpired after that (also when the start
 * lies in the future, i.e. the clock was turned back). A registration code counts only while one
 * of the vendor's code classes accepts it, so a stored code is checked again on every call.
 */
public class RegistrationState
{
	public static final String kTrialStartDatePropertyName = "com.qualatia.indelible.client.trialStartDate";
	public static final String kRegCodePropertyName = "com.qualatia.indelible.client.regCode";
	public static final String kRegisteredUserPropertyName = "com.qualatia.indelible.client.registeredUser";
	public static final String kRegisteredCompanyPropertyName = "com.qualatia.indelible.client.registeredCompany";
	public static final String [] kRegistrationPropertyNames = {kTrialStartDatePropertyName, kRegCodePropertyName,
		kRegisteredUserPropertyName, kRegisteredCompanyPropertyName};
	public static final int kTrialDays = 30;

	private Properties properties;
	private long clockAdvance = 0;

	public RegistrationState(Properties properties)
	{
		this.properties = properties;
	}

	long now()
	{
		return System.currentTimeMillis() + clockAdvance;
	}

	/**
	 * Moves this object's clock forward (as time passing would); it cannot be moved back.
	 */
	synchronized void advanceClock(long millis)
	{
		if (millis < 0)
			throw new IllegalArgumentException("The clock only moves forward");
		clockAdvance += millis;
	}

	public synchronized int getStatus()
	{
		if (isRegistered())
			return ExecutorControl.kRegistered;
		long trialStart = getTrialStart();
		if (trialStart < 0)
			return ExecutorControl.kNotRegistered;
		long elapsed = now() - trialStart;
		if (elapsed < -TimeUnit.DAYS.toMillis(1) || elapsed >= TimeUnit.DAYS.toMillis(kTrialDays))
			return ExecutorControl.kTrialExpired;
		return ExecutorControl.kTrialPeriod;
	}

	public synchronized int daysRemainingInTrial()
	{
		if (getStatus() != ExecutorControl.kTrialPeriod)
			return 0;
		long remaining = getTrialStart() + TimeUnit.DAYS.toMillis(kTrialDays) - now();
		return (int)Math.max(0, (remaining + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1));
	}

	/**
	 * Starts the trial if none was started before. Returns true if the state changed and must be
	 * stored.
	 */
	public synchronized boolean requestTrial()
	{
		if (getTrialStart() >= 0)
			return false;
		properties.setProperty(kTrialStartDatePropertyName, Long.toString(now()));
		return true;
	}

	/**
	 * Stores the code if one of the vendor's code classes accepts it; otherwise throws and leaves
	 * the state as it was.
	 */
	public synchronized void register(String registeredUser, String registeredCompany, String regCode) throws IOException
	{
		if (regCode == null || !codeIsValid(regCode))
			throw new IOException("Registration code not accepted");
		properties.setProperty(kRegCodePropertyName, regCode);
		properties.setProperty(kRegisteredUserPropertyName, registeredUser == null ? "" : registeredUser);
		properties.setProperty(kRegisteredCompanyPropertyName, registeredCompany == null ? "" : registeredCompany);
	}

	public synchronized String getRegCode()
	{
		return isRegistered() ? properties.getProperty(kRegCodePropertyName) : null;
	}

	public synchronized String getRegisteredUser()
	{
		return isRegistered() ? properties.getProperty(kRegisteredUserPropertyName) : null;
	}

	public synchronized String getRegisteredCompany()
	{
		return isRegistered() ? properties.getProperty(kRegisteredCompanyPropertyName) : null;
	}

	private boolean isRegistered()
	{
		String regCode = properties.getProperty(kRegCodePropertyName);
		return regCode != null && codeIsValid(regCode);
	}

	private boolean codeIsValid(String regCode)
	{
		Date checkDate = new Date(now());
		for (RegistrationCode checkCode:VendorProperties.getCheckRegCodes(regCode))
		{
			if (checkCode.isValid(checkDate))
				return true;
		}
		return false;
	}

	private long getTrialStart()
	{
		String trialStartStr = properties.getProperty(kTrialStartDatePropertyName);
		if (trialStartStr == null)
			return -1;
		try
		{
			return Long.parseLong(trialStartStr.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;	// A damaged date counts as a trial started long ago
		}
	}
}
