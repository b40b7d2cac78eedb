/*
 * Fixed debug log message without arguments, built from the executor logMessages bundle name and
 * key Executor.7.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.logging.DebugLogMessage;

import java.io.Serializable;

class SettingUpInitiatorsMsg extends DebugLogMessage
{
	private static final long serialVersionUID = 6485632425926290859L;

	SettingUpInitiatorsMsg()
	{
		super("com.qualatia.indelible.client.executor.logMessages", "Executor.7", new Serializable [] {});
	}
}
