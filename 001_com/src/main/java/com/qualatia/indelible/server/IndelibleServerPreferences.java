package com.qualatia.indelible.server;

import com.qualatia.indelible.PreferencesManager;
import com.qualatia.util.CheckCorrectDispatchThread;

import java.io.IOException;

/**
 * Preferences as the server code reads them. A server process runs with the preferences manager of
 * its application (the executor and the backup-server manager initialize IndelibleClientPreferences),
 * so getProperties, storeProperties and reloadProperties reach that manager's properties.
 */
public abstract class IndelibleServerPreferences extends PreferencesManager
{
	protected IndelibleServerPreferences(CheckCorrectDispatchThread monitorDispatcher) throws IOException
	{
		super(monitorDispatcher);
	}
}
