/*
 * A restore progress indicator that adds nothing to BackupServerProgressIndicator and passes its
 * logger group, user and performance info straight to the superclass constructor.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.util.User;

public class RestoreProgressIndicator extends BackupServerProgressIndicator
{
	public RestoreProgressIndicator(LoggerGroup inLogger, User initiatingUser,
			PerformanceInfo performanceInfo)
	{
		super(inLogger, initiatingUser, performanceInfo);
	}
}
