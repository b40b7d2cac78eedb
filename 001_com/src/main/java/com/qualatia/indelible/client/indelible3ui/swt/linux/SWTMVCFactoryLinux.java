/*
 * Provides the Linux version of the SWT factory. It supplies the Linux security manager and
 * uninstaller model, relaunches by starting the current process's command line again, and locates
 * the application by where its classes were loaded from.
 */
package com.qualatia.indelible.client.indelible3ui.swt.linux;

import com.qualatia.indelible.client.indelible3ui.UISecurityManager;
import com.qualatia.indelible.client.indelible3ui.UninstallerModel;
import com.qualatia.indelible.client.indelible3ui.swt.SWTMVCFactory;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class SWTMVCFactoryLinux extends SWTMVCFactory
{
	/**
	 * One instance, returned on every call.
	 */
	private UISecurityManager securityManager = new LinuxUISecurityManager();

	public SWTMVCFactoryLinux()
	{
	}

	@Override
	public UISecurityManager getSecurityManager()
	{
		return securityManager;
	}

	@Override
	public UninstallerModel getUninstallerModel()
	{
		// A fresh model on each call, given this factory as its dispatch-thread checker.
		return new LinuxUninstallerModel(getExecutorControl(), this);
	}

	/**
	 * Starts this same command line again, then quits.
	 */
	@Override
	public void relaunchApplication()
	{
		ProcessHandle.Info info = ProcessHandle.current().info();
		// If the command is not known, nothing is started and the application still exits.
		if (info.command().isPresent())
		{
			ArrayList<String> command = new ArrayList<String>();
			command.add(info.command().get());
			if (info.arguments().isPresent())
				command.addAll(Arrays.asList(info.arguments().get()));
			try
			{
				new ProcessBuilder(command).inheritIO().start();
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not relaunch"), e);
			}
		}
		exitApp(0);
	}

	/**
	 * The jar (or class directory) the GUI was started from.
	 */
	@Override
	public FilePath getApplicationPath()
	{
		try
		{
			// Uses the location the SWTMVCFactory class was loaded from; a missing code source or
			// an unparsable URI falls back to the working directory.
			return FilePath.getFilePath(new File(SWTMVCFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		}
		catch (URISyntaxException | NullPointerException e)
		{
			return FilePath.getFilePath(new File(System.getProperty("user.dir")));
		}
	}
}
