/*
 * Supplies registration data to the entry controller: it validates code strings against the
 * candidate codes from VendorProperties and forwards status, trial and registration requests to an
 * ExecutorControl. setExecutorControl must be called before any method that talks to the executor.
 * After the executor changes trial or registration state, the client preferences are reloaded.
 * Field lengths come from the registration code classes loaded at construction.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.util.activation.DataBackup4RegistrationCode;
import com.qualatia.util.activation.Indelible3RegistrationCode;
import com.qualatia.util.activation.RegistrationCode;
import com.qualatia.util.logging.WarnLogMessage;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;

import org.apache.log4j.Logger;

public class RegistrationInfoEntryModel extends IndelibleChangeModel
{
	private ExecutorControl executorControl;
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * Loaded from VendorProperties in the constructor and replaceable through setRegCodesClasses;
	 * only element 0 is read.
	 */
	private Class<? extends RegistrationCode> [] regCodeClasses;

	public RegistrationInfoEntryModel()
	{
		regCodeClasses = VendorProperties.getRegistrationCodeClasses();
	}

	public boolean checkRegCode(String inRegCodeString) 
	{
		RegistrationCode [] regCodesForVendors = VendorProperties.getCheckRegCodes(inRegCodeString);
		RegistrationCode checkCode = null;
		boolean valid = false;
		Date now = new Date();
		// Returns true as soon as any candidate is valid at the current time; an empty candidate
		// array gives false.
		for (int curRegCodeNum = 0; curRegCodeNum < regCodesForVendors.length; curRegCodeNum++)
		{
			if (regCodesForVendors[curRegCodeNum].isValid(now))
			{
				valid = true;
				checkCode = regCodesForVendors[curRegCodeNum];
				break;
			}
		}
		return valid;
	}

	public int getRegistrationStatus() throws RemoteException 
	{
		int status = executorControl.registrationStatus();
		return status;
	}

	public void setExecutorControl(ExecutorControl inExecutorControl)
	{
		executorControl = inExecutorControl;
	}

	public int getTrialDaysRemaining()
	{
		try {
			int daysRemainingInTrial = executorControl.daysRemainingInTrial();
			logger.warn(new WarnLogMessage("Days remaining in trial = {0}", new Integer(daysRemainingInTrial)));
			return daysRemainingInTrial;
		} catch (RemoteException e) {
			// A remote failure reads as 0 days, which the controller then shows as "0 days
			// remaining in trial".
			return 0;
		}
	}
	
	public void requestTrial()
	{
		try {
			logger.warn(new WarnLogMessage("Requesting trial from Executor"));
			executorControl.requestTrial();
			// Reloads the client preferences after the executor call; both exception types are
			// printed, not thrown.
			IndelibleClientPreferences.reloadProperties();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setRegCode(String regCode, String registeredUser,
			String registeredCompany) throws RemoteException, IOException 
	{
		logger.warn(new WarnLogMessage("Registering with user = {0}, company = {1}", 
				registeredUser, registeredCompany));
		// Unlike requestTrial, failures here propagate to the caller.
		executorControl.register(registeredUser, registeredCompany, regCode);
		IndelibleClientPreferences.reloadProperties();
	}

	public int getFieldLength(int fieldNum) 
	{
		// fieldNum is ignored; every field gets the same length, set by the first class only. An
		// empty array throws ArrayIndexOutOfBoundsException.
		Class<? extends RegistrationCode> firstClass = regCodeClasses[0];
		if (firstClass.equals(Indelible3RegistrationCode.class))
			return 4;
		if (firstClass.equals(DataBackup4RegistrationCode.class))
			return 5;
		// Any class other than the two checked above ends here.
		throw new InternalError("Unrecognized reg code type");
	}

	public void setRegCodesClasses(Class<? extends RegistrationCode>[] regCodeClasses) 
	{
		this.regCodeClasses = regCodeClasses;
	}
}
