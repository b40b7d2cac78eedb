/*
 * Argument-free debug log message whose text is identified by the executor logMessages bundle and
 * key Executor.5.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.logging.DebugLogMessage;

import java.io.Serializable;

class SettingUpLocalStorageMsg extends DebugLogMessage
{
	private static final long serialVersionUID = 2138381056243730752L;

	SettingUpLocalStorageMsg()
	{
		super("com.qualatia.indelible.client.executor.logMessages", "Executor.5", new Serializable [] {});
	}
	
}
