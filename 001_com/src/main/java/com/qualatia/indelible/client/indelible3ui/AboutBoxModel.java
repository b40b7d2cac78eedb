/*
 * Answers about-box questions about registration by asking an ExecutorControl. Each getter calls
 * registrationStatus() again and treats status 4 as registered. A RemoteException becomes an empty
 * string or false, so callers never see it. setExecutorControl must be called before any getter.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.executor.ExecutorControl;

import java.rmi.RemoteException;
import java.text.MessageFormat;

public class AboutBoxModel extends IndelibleChangeModel 
{
	ExecutorControl executorControl;
	
	
	public void setExecutorControl(ExecutorControl newExecutorControl) 
	{
		executorControl = newExecutorControl;
	}
	
	/**
	 * Returns an empty string both when the user is unregistered and when the remote call fails.
	 */
	public String getRegCode()
	{
		String returnString = "";
		try {
			// Registration status 4 means registered
			if (executorControl.registrationStatus() == 4)
			{
				returnString = executorControl.getRegCode();
			}
		} catch (RemoteException e) {

		}

		return returnString;
	}

	public String getRegisteredUserName()
	{
		String userName;
		try {
			if (executorControl.registrationStatus() == 4)
			{
				userName = executorControl.getRegisteredUser();
			}
			else
			{
				userName =  Internationalization.__("Trial user");
			}
		} catch (RemoteException e) {
			userName =  "";
		}
		return userName;
	}

	/**
	 * For an unregistered user, this slot holds the trial days-remaining text rather than a
	 * company name. For example, 12 days gives "12 days remaining".
	 */
	public String getRegisteredCompanyName()
	{
		String companyName;
		try {
			if (executorControl.registrationStatus() == 4)
			{
				companyName =  executorControl.getRegisteredCompany();
			}
			else
			{
				companyName =  MessageFormat.format(Internationalization.__("{0} days remaining"), new Integer(executorControl.daysRemainingInTrial()));
			}
		} catch (RemoteException e) {
			companyName =  "";
		}
		return companyName;
	}

	public boolean isRegistered()
	{
		try {
			if (executorControl.registrationStatus() == 4)
			{
				return true;
			}
			return false;
		} catch (RemoteException e) {
			return false;
		}

	}
}
