/*
 * Debug log message taking no arguments, whose text is named by key Executor.11 in the executor
 * logMessages bundle.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.logging.DebugLogMessage;

import java.io.Serializable;

class StartingInitiatorsMsg extends DebugLogMessage
{
	private static final long serialVersionUID = -2709088548198930285L;

	StartingInitiatorsMsg()
	{
		super("com.qualatia.indelible.client.executor.logMessages", "Executor.11", new Serializable [] {});
	}
}
