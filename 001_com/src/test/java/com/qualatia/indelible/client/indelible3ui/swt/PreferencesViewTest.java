/*
 * Checks that a preferences change made in the preferences dialog is passed to the daemon's
 * updatePreferences when Apply is pressed. A proxy daemon supplies the starting values and keeps
 * whatever Properties it is given in the static field stored. A display timer works the open
 * dialog while showPreferencesDialog runs, and the checks then read stored.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.indelible3ui.PreferencesModel;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Preferences changed in the preferences dialog reach the daemon when Apply is pressed. Uses the
 * environment MainWindowTest sets up.
 */
public class PreferencesViewTest
{
	/**
	 * Shared SWT environment, taken from whichever test class has already built one.
	 */
	static SWTMVCFactory factory;
	/**
	 * Set only when the proxy daemon gets updatePreferences, so it stays null unless Apply reaches
	 * the daemon.
	 */
	static Properties stored;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Any test environment already built here will do; otherwise MainWindowTest's is made.
		factory = OperationSetViewsTest.factory != null ? OperationSetViewsTest.factory : MainWindowTest.factory;
		// Neither earlier test class has built an environment yet, so the main window is opened
		// here to make one.
		if (factory == null)
		{
			MainWindowTest.openMainWindow();
			factory = MainWindowTest.factory;
		}
	}

	/**
	 * Depth-first search from control. With text null it returns the first control of the type.
	 * Otherwise only a Button whose label equals text matches. It returns null when nothing
	 * matches.
	 */
	static <T extends Control> T find(Control control, Class<T> type, String text)
	{
		if (type.isInstance(control) && (text == null || (control instanceof Button && text.equals(((Button)control).getText()))))
			return type.cast(control);
		if (control instanceof Composite)
			for (Control child:((Composite)control).getChildren())
			{
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void press(Button button, boolean selection)
	{
		button.setSelection(selection);
		// setSelection sends no Selection event in SWT, so the event is sent by hand to make the
		// view's listener run.
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void changedPreferencesReachDaemon()
	{
		// Every ExecutorControl method is handled by this one handler. Calls with no case of their
		// own return null.
		ExecutorControl daemon = (ExecutorControl)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ExecutorControl.class},
				(proxy, method, args) -> {
					switch (method.getName())
					{
					case "getPreferences":
						Properties daemonPreferences = new Properties();
						daemonPreferences.setProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch", "Y");
						daemonPreferences.setProperty("com.qualatia.indelible.client.versionsToKeep", "14");
						return daemonPreferences;
					case "updatePreferences":
						stored = (Properties)args[0];
						return null;
					// hashCode and equals are answered so the proxy can be compared like an
					// ordinary object.
					case "hashCode":
						return 2;
					case "equals":
						return proxy == args[0];
					default:
						return null;
					}
				});
		PreferencesModel model = new PreferencesModel();
		model.setExecutorControl(daemon);
		factory.setPreferencesModel(model);
		// The checks below expect Apply to have been pressed before showPreferencesDialog returns,
		// so the presses are queued on a timer that fires while the dialog is up.
		factory.getDisplay().timerExec(300, () -> {
			for (Shell shell:factory.getDisplay().getShells())
			{
				if (shell.getData() instanceof PreferencesView)
				{
					// The daemon's value is Y, so clearing the box should give N.
					press(find(shell, Button.class, "Check for updates at launch"), false);
					// With a null text the first Text found depth-first is taken as the versions
					// field.
					Text versions = find(shell, Text.class, null);
					versions.setText("5");
					press(find(shell, Button.class, "Apply"), true);
				}
			}
		});
		factory.showPreferencesDialog();
		assertNotNull("preferences not committed", stored);
		assertEquals("N", stored.getProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch"));
		assertEquals("5", stored.getProperty("com.qualatia.indelible.client.versionsToKeep"));
	}
}
