package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

/**
 * Failure reason for an operation the user stopped. It carries no data.
 */
public class UserAbortReason extends OperationFailureReason
{
	private static final long serialVersionUID = -1416140570495488077L;

	public UserAbortReason()
	{
		
	}

	@Override
	public String getReason() 
	{
		return Internationalization.__("User stopped backup");
	}

}
