/*
 * Runs the application's SWT front end. The constructor binds to the current thread's Display, and
 * run opens the main window, signals readiness from a background thread and pumps events until
 * quit. Other threads reach the UI thread through asyncExec or timerExec, which do not wait, or
 * through onUIThread, which waits for syncExec and hands back the result or rethrows the failure.
 * Modal dialogs and file choosers raise modalDepth while their nested loop runs, and processors
 * queued by runAfterModalFinished wait in afterModal until the depth is back to zero. Alerts go
 * through runButtonDialog, whose button index is mapped to DialogReturn values, and other screens
 * are built by reflection, with a label placeholder when their class is absent.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;
import com.qualatia.indelible.client.indelible3ui.CheckingForUpgradeAvailabilityViewIF;
import com.qualatia.indelible.client.indelible3ui.ExportSupportInfoModel;
import com.qualatia.indelible.client.indelible3ui.Indelible;
import com.qualatia.indelible.client.indelible3ui.LogFileSelectorModel;
import com.qualatia.indelible.client.indelible3ui.MVCFactory;
import com.qualatia.indelible.client.indelible3ui.MainViewIF;
import com.qualatia.indelible.client.indelible3ui.MainViewModel;
import com.qualatia.indelible.client.indelible3ui.MiniStatusDisplayModel;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF;
import com.qualatia.indelible.client.indelible3ui.RegistrationInfoEntryViewIF;
import com.qualatia.indelible.client.indelible3ui.RestoreModel;
import com.qualatia.indelible.client.indelible3ui.ScheduleEvent;
import com.qualatia.indelible.client.indelible3ui.ScriptEditorModel;
import com.qualatia.indelible.client.indelible3ui.TrappedRunnable;
import com.qualatia.indelible.client.indelible3ui.UninstallerViewIF;
import com.qualatia.indelible.client.indelible3ui.UpdateAvailableDialogIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.oid.MediaID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.ClientFile;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.discburning.BurnFailedException;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * SWT user interface: owns the Display and its event loop, the main window, modal dialog
 * tracking and the application's dialogs. Views of the other screens are created by class name
 * (see createView), so the main window runs while some of them are still missing.
 */
public abstract class SWTMVCFactory extends MVCFactory
{
	/**
	 * Ends with a dot so createView can append a simple class name, e.g. "HistoryView" becomes the
	 * fully qualified class name in this package.
	 */
	public static final String kViewPackage = "com.qualatia.indelible.client.indelible3ui.swt.";
	public static final String kMainWindowBoundsPropertyName = "com.qualatia.indelible.client.ui.mainWindowBounds";
	/**
	 * UI preference key set to "N" when the user ticks "Don't warn me again" in a warning dialog.
	 */
	private static final String kWarnOfCloneWipe = "com.qualatia.indelible.warnOfCloneWipe";
	private static final Logger logger = Logger.getLogger(SWTMVCFactory.class);

	protected Display display;
	protected MainView mainView;
	/**
	 * Nesting count of modal loops, raised by runModal and runChooser and changed only inside code
	 * running on the UI thread.
	 */
	private int modalDepth;
	/**
	 * Processors waiting for the outermost modal dialog to close. The list is replaced by a fresh
	 * one before firing, so anything queued during the flush lands in the new list.
	 */
	private ArrayList<DeferredEventProcessor> afterModal = new ArrayList<DeferredEventProcessor>();
	/**
	 * Set by exitApp and after a finished uninstall to end run's loop.
	 */
	private boolean quitLoop;
	/**
	 * Keeps a second upgrade dialog from opening while one is already showing on the UI thread.
	 */
	private boolean showingUpgradeDialog;
	private LogFileSelectorModel logFileSelectorModel;

	public static SWTMVCFactory getMVCFactory()
	{
		// The cast throws ClassCastException if the registered factory is not an SWTMVCFactory.
		return (SWTMVCFactory)MVCFactory.getMVCFactory();
	}

	/**
	 * The Display belongs to the thread that creates the factory; run() must be called on it.
	 */
	protected SWTMVCFactory()
	{
		// The app name is set before any Display is created here. If the thread already owns a
		// Display it is reused, because SWT allows only one Display per thread. Otherwise a new
		// one is created, making this thread the UI thread.
		Display.setAppName(VendorProperties.getAppNameString());
		display = Display.getCurrent();
		if (display == null)
			display = new Display();
	}

	public Display getDisplay()
	{
		return display;
	}

	public MainView getMainView()
	{
		return mainView;
	}

	public Shell getMainShell()
	{
		// Returns null once the main shell is disposed, so dialogParent never parents a new shell
		// to a dead window.
		if (mainView != null && !mainView.getShell().isDisposed())
			return mainView.getShell();
		return null;
	}

	/**
	 * Creates and opens the main window. Split from run() so tests can build the window and drive
	 * the event loop themselves.
	 */
	public MainView openMainWindow()
	{
		// A second call returns the existing window without opening it again.
		if (mainView == null)
		{
			mainView = new MainView(this);
			mainView.open();
		}
		return mainView;
	}

	@Override
	public void run()
	{
		openMainWindow();
		// Indelible.uiReady runs on its own thread so it cannot delay the event loop below. The
		// thread is a daemon, so it does not keep the JVM alive at exit.
		Thread readyThread = new Thread(new Runnable()
		{
			public void run()
			{
				Indelible.uiReady();
			}
		}, "UI ready");
		readyThread.setDaemon(true);
		readyThread.start();
		// The loop ends when quitLoop is set or the display is disposed. sleep waits for the next
		// event whenever none is queued.
		while (!quitLoop && !display.isDisposed())
		{
			// Any Throwable from a listener is logged and the loop goes on, so one failing handler
			// does not end the UI.
			try
			{
				if (!display.readAndDispatch())
					display.sleep();
			}
			catch (Throwable t)
			{
				logger.error(new ErrorLogMessage("Caught exception in UI event loop"), t);
			}
		}
	}

	@Override
	public boolean isUiThread()
	{
		// Disposal is tested first because asking a disposed Display for its thread throws. After
		// disposal this reports false on every thread.
		return !display.isDisposed() && display.getThread() == Thread.currentThread();
	}

	public boolean isEventDispatchThread()
	{
		return isUiThread();
	}

	/**
	 * fireDeferredEvent runs later on the UI thread, and this call returns without waiting for it.
	 */
	public void fireEventsOnDispatchThread(final DeferredEventProcessor processor)
	{
		try
		{
			display.asyncExec(new Runnable()
			{
				public void run()
				{
					processor.fireDeferredEvent();
				}
			});
		}
		catch (RuntimeException e)
		{
			// The display is gone: release anyone waiting for delivery
			processor.notifyFiringThread();
		}
	}

	@Override
	public void runOnUIThread(TrappedRunnable runnable)
	{
		// Runnables posted after the display is disposed are dropped.
		if (!display.isDisposed())
			display.asyncExec(runnable);
	}

	@Override
	public void runOnUIThread(final int millisecs, final TrappedRunnable runnable)
	{
		if (display.isDisposed())
			return;
		// SWT only accepts timerExec on the UI thread, so the timer is started from an asyncExec
		// hop. The delay counts from when that hop runs, not from this call.
		display.asyncExec(new Runnable()
		{
			public void run()
			{
				display.timerExec(millisecs, runnable);
			}
		});
	}

	/**
	 * Runs the call on the UI thread and waits for its result.
	 */
	protected <T> T onUIThread(final Callable<T> call)
	{
		// On the UI thread the call runs directly. Runtime exceptions pass through unchanged and
		// checked ones are wrapped in RuntimeException, the same as in the syncExec branch below.
		if (isUiThread())
		{
			try
			{
				return call.call();
			}
			catch (RuntimeException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		// syncExec blocks until the Runnable has run on the UI thread. The result and any failure
		// come back through a list and a one-element array, because the Runnable can only capture
		// effectively final locals.
		final ArrayList<T> result = new ArrayList<T>();
		final RuntimeException [] failure = new RuntimeException[1];
		display.syncExec(new Runnable()
		{
			public void run()
			{
				try
				{
					result.add(call.call());
				}
				catch (RuntimeException e)
				{
					failure[0] = e;
				}
				catch (Exception e)
				{
					failure[0] = new RuntimeException(e);
				}
			}
		});
		// A failure is rethrown on the calling thread, so callers get the same RuntimeException
		// they would get when calling from the UI thread.
		if (failure[0] != null)
			throw failure[0];
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Opens the shell and runs a nested event loop until it is disposed. Every modal dialog goes
	 * through here so isRunningModalDialog knows about it. Must be called on the UI thread.
	 */
	public void runModal(Shell shell)
	{
		// The depth rises before open, so listeners fired while the dialog runs see
		// isRunningModalDialog as true. The finally lowers it even if the loop throws.
		modalDepth++;
		try
		{
			shell.open();
			// Nested loop: events for every window are still dispatched, and it returns once a
			// button listener or the close box disposes the shell.
			while (!shell.isDisposed())
			{
				if (!display.readAndDispatch())
					display.sleep();
			}
		}
		finally
		{
			modalDepth--;
		}
		// Only the outermost dialog flushes the queue. For example, a warning opened over the
		// restore dialog closes at depth 1 and leaves the queue alone; it is flushed when the
		// restore dialog closes and the depth reaches 0. Firing posts each processor
		// asynchronously, so they run after this method returns.
		if (modalDepth == 0 && !afterModal.isEmpty())
		{
			ArrayList<DeferredEventProcessor> toRun = afterModal;
			afterModal = new ArrayList<DeferredEventProcessor>();
			for (DeferredEventProcessor processor:toRun)
				fireEventsOnDispatchThread(processor);
		}
	}

	@Override
	public boolean isRunningModalDialog()
	{
		return modalDepth > 0;
	}

	@Override
	public void runAfterModalFinished(final DeferredEventProcessor deferredEventProcessor)
	{
		// Runs on the UI thread so modalDepth and afterModal are only read and changed there. With
		// no modal dialog open, the processor is posted at once.
		onUIThread(new Callable<Object>()
		{
			public Object call()
			{
				if (modalDepth > 0)
					afterModal.add(deferredEventProcessor);
				else
					fireEventsOnDispatchThread(deferredEventProcessor);
				return null;
			}
		});
	}

	/**
	 * A parent for a new dialog: the given shell, else the main window, else none.
	 */
	public Shell dialogParent(Shell parentShell)
	{
		// As a last resort a new top-level Shell is created on the display, so a dialog can open
		// before the main window exists or after it has closed.
		if (parentShell != null && !parentShell.isDisposed())
			return parentShell;
		Shell mainShell = getMainShell();
		if (mainShell != null)
			return mainShell;
		return new Shell(display);
	}

	/**
	 * Creates the view class kViewPackage+simpleName with a constructor taking parent, or returns
	 * null when that class is not there (yet).
	 */
	public static Object createView(String simpleName, Class<?> parentType, Object parent)
	{
		try
		{
			// getConstructor needs a public constructor whose parameter is exactly parentType, not
			// a subtype. For example, a view declaring a Composite parameter must be looked up
			// with Composite.class even when the parent is a Shell.
			Class<?> viewClass = Class.forName(kViewPackage+simpleName);
			return viewClass.getConstructor(parentType).newInstance(parent);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class is an expected case and is not logged. Any other failure, such as a
			// missing constructor or one that throws, is logged and also gives null.
			return null;
		}
		catch (Exception e)
		{
			logger.error(new ErrorLogMessage("Could not create view {0}", simpleName), e);
			return null;
		}
	}

	/**
	 * A panel of another screen, or a placeholder naming it while its class is missing.
	 */
	public static Composite createPanel(String simpleName, Composite parent)
	{
		Object panel = createView(simpleName, Composite.class, parent);
		// Any result that is not a Composite, including null, is replaced by a one-column panel
		// whose label shows the simple name.
		if (panel instanceof Composite)
			return (Composite)panel;
		Composite placeholder = new Composite(parent, SWT.NONE);
		placeholder.setLayout(new GridLayout(1, false));
		new Label(placeholder, SWT.NONE).setText(simpleName);
		return placeholder;
	}

	/**
	 * The controller a view keeps in a field of the given type, or null.
	 */
	public static <T> T findController(Object view, Class<T> type)
	{
		// Walks the declared fields from the runtime class up through its superclasses, stopping
		// before Composite or Object so SWT's own fields are never searched. The first field whose
		// type fits wins even if it holds null. A field that cannot be read is logged and the
		// search moves on to the next one.
		for (Class<?> curClass = view.getClass(); curClass != null && curClass != Composite.class && curClass != Object.class; curClass = curClass.getSuperclass())
		{
			for (Field field:curClass.getDeclaredFields())
			{
				if (type.isAssignableFrom(field.getType()))
				{
					try
					{
						field.setAccessible(true);
						return type.cast(field.get(view));
					}
					catch (Exception e)
					{
						logger.error(new ErrorLogMessage("Could not read controller of {0}", view.getClass().getName()), e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs the action on the main window on the UI thread, once there is one.
	 */
	private void onMainView(final Consumer<MainView> action)
	{
		// Always posted asynchronously, even from the UI thread. The action is skipped if the main
		// window does not exist when it runs, and dropped if the display is disposed.
		runOnUIThread(new TrappedRunnable()
		{
			@Override
			protected void runTrapped()
			{
				if (mainView != null)
					action.accept(mainView);
			}
		});
	}

	@Override
	public void setMainViewModel(final MainViewModel newMVM)
	{
		super.setMainViewModel(newMVM);
		// The view update is queued for the UI thread, so it happens after this method returns.
		onMainView(view -> view.setModel(newMVM));
	}

	@Override
	public void setMiniStatusDisplayModel(final MiniStatusDisplayModel msdm)
	{
		super.setMiniStatusDisplayModel(msdm);
		onMainView(view -> view.setMiniStatusDisplayModel(msdm));
	}

	@Override
	public void setLogFileSelectorModel(LogFileSelectorModel logFileSelectorModel)
	{
		// Only stored here. The UI reads it back through getLogFileSelectorModel.
		this.logFileSelectorModel = logFileSelectorModel;
	}

	public LogFileSelectorModel getLogFileSelectorModel()
	{
		return logFileSelectorModel;
	}

	@Override
	public void enableMenuBar(final boolean enabled)
	{
		onMainView(view -> view.enableMenuBar(enabled));
	}

	/**
	 * Quit from the menu or the window's close box.
	 */
	public void quitPressed()
	{
		// Before start-up has made the status model there is nothing to save or wait for
		if (getMiniStatusDisplayModel() == null || shouldQuit())
			exitApp(0);
	}

	@Override
	public void exitApp(int exitCode)
	{
		// A failure in prepareToExit is logged but does not stop the exit. quitLoop is set before
		// System.exit, which does not return when it succeeds.
		try
		{
			Indelible.prepareToExit();
		}
		catch (Throwable t)
		{
			logger.error(new ErrorLogMessage("Caught exception preparing to exit"), t);
		}
		quitLoop = true;
		System.exit(exitCode);
	}

	@Override
	public boolean exitAppPressed()
	{
		// With no main window there is nothing to veto: exit and set switching are allowed, and
		// isEditing below reports false.
		return mainView == null || mainView.exitAppPressed();
	}

	@Override
	public boolean isEditing()
	{
		return mainView != null && mainView.isEditing();
	}

	@Override
	public boolean canSwitchSets()
	{
		return mainView == null || mainView.canSwitchSets();
	}

	@Override
	public void storeUIPreferences()
	{
		// updateUIProperties reads widgets, so it runs only on the UI thread. From any other
		// thread only the preferences already held are stored.
		if (mainView != null && isUiThread())
			mainView.updateUIProperties();
		try
		{
			IndelibleClientPreferences.storeUIPreferences();
		}
		catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Caught exception storing UI preferences"), e);
		}
	}

	@Override
	public void showMainViewScreen(final MainViewIF.MainViewScreen screen)
	{
		onMainView(view -> view.showScreen(screen));
	}

	@Override
	public void showOperationSetDetailScreen(final OperationSetDetailViewIF.DetailView detailView)
	{
		onMainView(view -> view.showOperationSetDetailScreen(detailView));
	}

	@Override
	public void switchToOperationSet(final String operationSetName)
	{
		onMainView(view -> view.switchToOperationSet(operationSetName));
	}

	@Override
	public boolean operationSetExists(String setName)
	{
		// Exact, case-sensitive match against every set name. Returns false before the main model
		// exists or for a null name.
		MainViewModel mvm = getMainViewModel();
		if (mvm == null || setName == null)
			return false;
		for (String curName:mvm.getOperationSetInfoModel().getOperationSetNames())
		{
			if (setName.equals(curName))
				return true;
		}
		return false;
	}

	// Alerts

	/**
	 * A modal message box with the non-null buttons in order; returns the index of the button
	 * pressed, or -1 when the window was closed. checkboxText adds a check box whose state goes
	 * to checkState[0].
	 */
	protected int runButtonDialog(final int icon, final String title, final String message, final String [] buttons,
			final Shell parentShell, final String checkboxText, final boolean [] checkState)
	{
		// The whole dialog is built and run inside onUIThread, so a caller on any thread blocks
		// until it is answered or closed.
		Integer pressed = onUIThread(new Callable<Integer>()
		{
			public Integer call()
			{
				// Application-modal over dialogParent. A null title falls back to the application
				// name and a null message to an empty label.
				final Shell dialog = new Shell(dialogParent(parentShell), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				dialog.setText(title == null ? VendorProperties.getAppNameString() : title);
				// Two-column grid: the icon and message share the first row, and the button row
				// below spans both columns.
				dialog.setLayout(new GridLayout(2, false));
				Label iconLabel = new Label(dialog, SWT.NONE);
				iconLabel.setImage(display.getSystemImage(icon));
				iconLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
				Label messageLabel = new Label(dialog, SWT.WRAP);
				messageLabel.setText(message == null ? "" : message);
				GridData messageData = new GridData(SWT.FILL, SWT.FILL, true, true);
				messageData.widthHint = 420;
				messageLabel.setLayoutData(messageData);
				final Button checkbox;
				if (checkboxText != null)
				{
					// Empty filler cell, so the check box sits in the second column under the
					// message.
					new Label(dialog, SWT.NONE);
					checkbox = new Button(dialog, SWT.CHECK);
					checkbox.setText(checkboxText);
				}
				else
					checkbox = null;
				Composite buttonRow = new Composite(dialog, SWT.NONE);
				buttonRow.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
				// Columns are counted from the full array, null entries included. For example,
				// {"OK", null, null} gives a three-column row holding one button, and the index
				// reported is the array position, not the visible position.
				buttonRow.setLayout(new GridLayout(buttons.length, true));
				// Stays -1 when the shell is closed without pressing a button.
				final int [] result = new int[]{-1};
				for (int curButtonNum = 0; curButtonNum < buttons.length; curButtonNum++)
				{
					if (buttons[curButtonNum] == null)
						continue;
					Button button = new Button(buttonRow, SWT.PUSH);
					button.setText(buttons[curButtonNum]);
					button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					final int buttonNum = curButtonNum;
					button.addListener(SWT.Selection, e -> {
						result[0] = buttonNum;
						// The check box state is recorded only when a button is pressed. Closing
						// the window leaves checkState untouched.
						if (checkbox != null && checkState != null)
							checkState[0] = checkbox.getSelection();
						dialog.dispose();
					});
					// Only array slot 0 can become the default button, and only when it is
					// non-null.
					if (buttonNum == 0)
						dialog.setDefaultButton(button);
				}
				// Packed before centering so the centering uses the final size.
				dialog.pack();
				centerOnParent(dialog);
				runModal(dialog);
				return result[0];
			}
		});
		// A missing result is treated the same as a closed window (-1).
		return pressed == null ? -1 : pressed;
	}

	public static void centerOnParent(Shell dialog)
	{
		// A dialog is centred horizontally and placed a third of the spare height down, never
		// above the parent's top. For example, a parent at y=100 with height 600 and a dialog of
		// height 300 gives y = 100 + 300/3 = 200. A hidden or missing parent leaves the location
		// unchanged.
		Control parent = dialog.getParent();
		if (parent != null && parent.isVisible())
		{
			org.eclipse.swt.graphics.Rectangle parentBounds = parent.getBounds();
			org.eclipse.swt.graphics.Point size = dialog.getSize();
			dialog.setLocation(parentBounds.x + (parentBounds.width - size.x) / 2, parentBounds.y + Math.max(0, (parentBounds.height - size.y) / 3));
		}
	}

	private static DialogReturn toDialogReturn(int pressed, DialogReturn [] byButton)
	{
		// A closed window (-1) or an index with no mapping becomes kAlternate, the same as the
		// second button.
		if (pressed < 0 || pressed >= byButton.length)
			return DialogReturn.kAlternate;
		return byButton[pressed];
	}

	@Override
	public DialogReturn runInformationalAlertSheet(String title, String message, String defaultButton,
			String alternateButton, String otherButton, Shell parentShell)
	{
		// Slots are 0 default, 1 alternate and 2 other. Null names are not shown but keep their
		// slot.
		int pressed = runButtonDialog(SWT.ICON_INFORMATION, title, message, new String[]{defaultButton, alternateButton, otherButton}, parentShell, null, null);
		return toDialogReturn(pressed, new DialogReturn[]{DialogReturn.kDefault, DialogReturn.kAlternate, DialogReturn.kOther});
	}

	@Override
	public DialogReturn runWarningAlertSheet(String title, String message, String defaultButton,
			String alternateButton, String otherButton, String yesButton, Shell parentShell, boolean showCheckbox)
	{
		// The preference is written whenever the box is ticked and any button is pressed. Of the
		// overloads here, only runCloneWipeWarningDialog asks for the box.
		boolean [] dontWarn = new boolean[1];
		int pressed = runButtonDialog(SWT.ICON_WARNING, title, message, new String[]{defaultButton, alternateButton, otherButton, yesButton},
				parentShell, showCheckbox ? Internationalization.__("Don't warn me again") : null, dontWarn);
		if (dontWarn[0])
			IndelibleClientPreferences.getUIPreferences().setProperty(kWarnOfCloneWipe, "N");
		// The fourth slot, yesButton, maps to kYA.
		return toDialogReturn(pressed, new DialogReturn[]{DialogReturn.kDefault, DialogReturn.kAlternate, DialogReturn.kOther, DialogReturn.kYA});
	}

	@Override
	public DialogReturn runWarningAlertSheet(String title, String message, String defaultButton,
			String alternateButton, String otherButton, Shell parentShell)
	{
		return runWarningAlertSheet(title, message, defaultButton, alternateButton, otherButton, null, parentShell, false);
	}

	@Override
	public DialogReturn runWarningAlertSheet(String title, String message, String defaultButton,
			String alternateButton, Shell parentShell)
	{
		return runWarningAlertSheet(title, message, defaultButton, alternateButton, null, null, parentShell, false);
	}

	@Override
	public DialogReturn runWarningDialog(String title, String message, String defaultButton,
			String alternateButton, Shell parentShell)
	{
		// The same two-button warning as the five-argument runWarningAlertSheet.
		return runWarningAlertSheet(title, message, defaultButton, alternateButton, null, null, parentShell, false);
	}

	@Override
	public DialogReturn runCloneWipeWarningDialog(String title, String message, String defaultButton,
			String alternateButton, Shell parentShell)
	{
		return runWarningAlertSheet(title, message, defaultButton, alternateButton, null, null, parentShell, true);
	}

	@Override
	public void runErrorAlert(String title, String message)
	{
		// A single OK button over the main window. The answer is ignored.
		runButtonDialog(SWT.ICON_ERROR, title, message, new String[]{Internationalization.__("OK")}, null, null, null);
	}

	// File choosers

	/**
	 * Runs a file or folder chooser on the UI thread, counted as a modal dialog.
	 */
	private FilePath runChooser(final Callable<String> chooser)
	{
		// A native chooser's open runs its own loop, so the depth is raised around it by hand. The
		// finally repeats runModal's flush of afterModal. A cancelled chooser returns null from
		// open, which becomes a null FilePath.
		String chosen = onUIThread(new Callable<String>()
		{
			public String call() throws Exception
			{
				modalDepth++;
				try
				{
					return chooser.call();
				}
				finally
				{
					modalDepth--;
					if (modalDepth == 0 && !afterModal.isEmpty())
					{
						ArrayList<DeferredEventProcessor> toRun = afterModal;
						afterModal = new ArrayList<DeferredEventProcessor>();
						for (DeferredEventProcessor processor:toRun)
							fireEventsOnDispatchThread(processor);
					}
				}
			}
		});
		return chosen == null ? null : FilePath.getFilePath(chosen);
	}

	@Override
	public FilePath openFile(final String dialogTitle, final String defaultPath, final String fileType)
	{
		return runChooser(() ->
		{
			// A save-style dialog with overwrite confirmation, so the user can also name a file
			// that does not exist yet.
			FileDialog fileDialog = new FileDialog(dialogParent(null), SWT.SAVE);
			fileDialog.setText(dialogTitle);
			fileDialog.setOverwrite(true);
			if (defaultPath != null && defaultPath.startsWith("*"))
			{
				// The callers pass the filter first and the file name last
				fileDialog.setFilterExtensions(new String[]{defaultPath});
				fileDialog.setFileName(fileType);
			}
			else
			{
				setStart(fileDialog, defaultPath);
				if (fileType != null)
					fileDialog.setFilterExtensions(new String[]{fileType.startsWith("*") ? fileType : "*."+fileType, "*"});
			}
			return fileDialog.open();
		});
	}

	private static void setStart(FileDialog fileDialog, String defaultPath)
	{
		// A directory opens the dialog inside it. Any other path, existing or not, opens in its
		// parent with the last element proposed as the name: "/tmp/backup.log" starts in "/tmp"
		// with the name "backup.log".
		if (defaultPath == null)
			return;
		File start = new File(defaultPath);
		if (start.isDirectory())
			fileDialog.setFilterPath(start.getAbsolutePath());
		else
		{
			if (start.getParent() != null)
				fileDialog.setFilterPath(start.getParent());
			fileDialog.setFileName(start.getName());
		}
	}

	@Override
	public FilePath openDirectory(final String dialogTitle, final String defaultPath)
	{
		return runChooser(() ->
		{
			DirectoryDialog directoryDialog = new DirectoryDialog(dialogParent(null));
			directoryDialog.setText(dialogTitle);
			if (defaultPath != null)
				directoryDialog.setFilterPath(defaultPath);
			return directoryDialog.open();
		});
	}

	/**
	 * GTK has no chooser that takes both, so the user picks which kind first.
	 */
	@Override
	public FilePath openFileOrDirectory(final String dialogTitle, final String defaultPath)
	{
		// Button 0 picks a folder and 1 a file. Cancel or closing the window (-1) returns null.
		int pressed = runButtonDialog(SWT.ICON_QUESTION, dialogTitle, Internationalization.__("Select a file or a folder?"),
				new String[]{Internationalization.__("Folder"), Internationalization.__("File"), Internationalization.__("Cancel")}, null, null, null);
		if (pressed == 0)
			return openDirectory(dialogTitle, defaultPath);
		if (pressed != 1)
			return null;
		return runChooser(() ->
		{
			FileDialog fileDialog = new FileDialog(dialogParent(null), SWT.OPEN);
			fileDialog.setText(dialogTitle);
			setStart(fileDialog, defaultPath);
			return fileDialog.open();
		});
	}

	// Application dialogs

	@Override
	public void showHelpWindow()
	{
		// The help window is not modal and not counted in modalDepth, so onUIThread returns once
		// it is shown, not when it closes. Missing preference keys show as empty text.
		onUIThread(new Callable<Object>()
		{
			public Object call()
			{
				Shell helpShell = new Shell(display, SWT.SHELL_TRIM);
				helpShell.setText(MessageFormat.format(Internationalization.__("{0} Help"), VendorProperties.getAppNameString()));
				helpShell.setLayout(new GridLayout(1, false));
				Text helpText = new Text(helpShell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
				GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true);
				textData.widthHint = 520;
				textData.heightHint = 300;
				helpText.setLayoutData(textData);
				StringBuilder help = new StringBuilder();
				help.append(VendorProperties.getAppTitle()).append(' ').append(VendorProperties.getVersionString()).append("\n\n");
				help.append(Internationalization.__("Backup Sets: create, edit and run backup and synchronization sets.")).append('\n');
				help.append(Internationalization.__("Dashboard: the running backup, its schedule and recent history.")).append('\n');
				help.append(Internationalization.__("History: past runs and their logs.")).append('\n');
				help.append(Internationalization.__("Destinations: browse, restore from and manage destinations.")).append("\n\n");
				help.append(Internationalization.__("Preferences: ")).append(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.preferencesDir", "")).append('\n');
				help.append(Internationalization.__("Logs: ")).append(IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kLogFileDirectoryPropertyName, "")).append('\n');
				help.append(Internationalization.__("Application logs: ")).append(IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kUserLogFileDirectoryPropertyName, "")).append('\n');
				helpText.setText(help.toString());
				Button closeButton = new Button(helpShell, SWT.PUSH);
				closeButton.setText(Internationalization.__("Close"));
				closeButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
				closeButton.addListener(SWT.Selection, e -> helpShell.dispose());
				helpShell.pack();
				helpShell.open();
				return null;
			}
		});
	}

	@Override
	public void showConnectionFailureDialog()
	{
		runErrorAlert(Internationalization.__("Connection failed"),
				MessageFormat.format(Internationalization.__("{0} could not connect to its backup service. Make sure the service is running, then start {0} again."), VendorProperties.getAppNameString()));
	}

	@Override
	public void showConnectionLostWithExecutorDialog()
	{
		runErrorAlert(Internationalization.__("Connection lost"),
				MessageFormat.format(Internationalization.__("{0} lost its connection to the backup service and will quit."), VendorProperties.getAppNameString()));
	}

	@Override
	public void showIncorrectPermissionsDialog()
	{
		runErrorAlert(Internationalization.__("Incorrect permissions"),
				MessageFormat.format(Internationalization.__("{0} is not installed with the permissions it needs. Please reinstall it."), VendorProperties.getAppNameString()));
	}

	@Override
	public boolean showExitingWillNotAbortOperationDialog()
	{
		// Any answer other than Quit, including closing the window, returns false.
		return runWarningAlertSheet(Internationalization.__("Quit?"),
				Internationalization.__("Quitting will not stop the operation in progress; it continues in the background."),
				Internationalization.__("Quit"), Internationalization.__("Cancel"), null) == DialogReturn.kDefault;
	}

	@Override
	public boolean showShouldCheckForUpdatesDialog()
	{
		return onUIThread(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Runs on the UI thread and waits for the answer. A main window must already
				// exist.
				return mainView.showShouldCheckForUpdatesDialog();
			}
		});
	}

	@Override
	public void showCheckForUpdates()
	{
		runOnUIThread(new TrappedRunnable()
		{
			@Override
			protected void runTrapped()
			{
				// If an update is available, showUpgradeAvailableDialog queues its own UI task. If
				// there is none, an informational alert reports that the app is current.
				CheckingForUpgradeAvailabilityViewIF.CheckForUpdateResult result = mainView.showCheckForUpdates(updateManager);
				if (result == CheckingForUpgradeAvailabilityViewIF.CheckForUpdateResult.kUpdateAvailableDismiss)
					showUpgradeAvailableDialog(false);
				if (result == CheckingForUpgradeAvailabilityViewIF.CheckForUpdateResult.kNoUpdateDismiss)
					runInformationalAlertSheet(Internationalization.__("No update available"),
							MessageFormat.format(Internationalization.__("{0} is up to date."), VendorProperties.getAppTitle()),
							Internationalization.__("OK"), null, null, null);
			}
		});
	}

	@Override
	public void showUpgradeAvailableDialog(final boolean autoCheck)
	{
		runOnUIThread(new TrappedRunnable()
		{
			@Override
			protected void runTrapped()
			{
				// Returns at once while a dialog is already up or before the main window exists.
				// The flag is cleared in finally, so an exception does not block later dialogs.
				if (showingUpgradeDialog || mainView == null)
					return;
				showingUpgradeDialog = true;
				try
				{
					UpdateAvailableDialogIF.UpdateAvailableReturn result = mainView.showUpgradeAvailableDialog(false);
					if (result == UpdateAvailableDialogIF.UpdateAvailableReturn.kSkipThisUpdate)
						com.qualatia.indelible.client.UpdateManager.skipThisUpdate();
					if (result == UpdateAvailableDialogIF.UpdateAvailableReturn.kGoToUpdate)
						SystemInfo.getSystemInfo().openUrl(com.qualatia.indelible.client.UpdateManager.getUpdateURL());
				}
				finally
				{
					showingUpgradeDialog = false;
				}
			}
		});
	}

	@Override
	public boolean showTrialExpiredScreen()
	{
		String expiredText = VendorProperties.getTrialExpiredText();
		// A missing or empty vendor text falls back to the built-in message.
		if (expiredText == null || expiredText.length() == 0)
			expiredText = MessageFormat.format(Internationalization.__("Your trial of {0} has expired. Purchase a registration code to keep using it."), VendorProperties.getAppNameString());
		return runInformationalAlertSheet(Internationalization.__("Trial expired"), expiredText,
				Internationalization.__("Purchase"), Internationalization.__("Not Now"), null, null) == DialogReturn.kDefault;
	}

	@Override
	public RegistrationInfoEntryViewIF.RegistrationEntryStatus showRegistrationInfoEntryWindow()
	{
		return onUIThread(new Callable<RegistrationInfoEntryViewIF.RegistrationEntryStatus>()
		{
			public RegistrationInfoEntryViewIF.RegistrationEntryStatus call()
			{
				RegistrationInfoEntryView registrationView = new RegistrationInfoEntryView(dialogParent(null));
				registrationView.setModel(getMainViewModel().getRegistrationInfoEntryModel());
				return registrationView.open();
			}
		});
	}

	@Override
	public void showAboutBox()
	{
		onUIThread(new Callable<Object>()
		{
			public Object call()
			{
				AboutBoxView aboutBox = new AboutBoxView(dialogParent(null));
				MainViewModel mvm = getMainViewModel();
				// Without the main model (start-up unfinished) the controller shows the unregistered box
				aboutBox.setModel(mvm != null ? mvm.getAboutBoxModel() : null);
				aboutBox.open();
				return null;
			}
		});
	}

	@Override
	public void showUninstaller()
	{
		UninstallerViewIF.UninstallerStatus status = onUIThread(new Callable<UninstallerViewIF.UninstallerStatus>()
		{
			public UninstallerViewIF.UninstallerStatus call()
			{
				UninstallerView uninstallerView = new UninstallerView(dialogParent(null));
				uninstallerView.setModel(getUninstallerModel());
				return uninstallerView.open();
			}
		});
		// After a finished uninstall the process ends at once with status 0, without the
		// prepareToExit step that exitApp runs.
		if (status == UninstallerViewIF.UninstallerStatus.kUninstallFinished)
		{
			quitLoop = true;
			System.exit(0);
		}
	}

	// Views of the other GUI issues

	@Override
	public boolean showNoDefaultDriveDialog()
	{
		return runWarningAlertSheet(Internationalization.__("No Backup Drive"),
				Internationalization.__("No external drive was found to back up to. Choose a default destination now?"),
				Internationalization.__("Choose"), Internationalization.__("Not Now"), null) == DialogReturn.kDefault;
	}

	@Override
	public boolean showDefaultSelectorDialog(boolean allowAutoSelect)
	{
		return onUIThread(new Callable<Boolean>()
		{
			public Boolean call()
			{
				com.qualatia.indelible.client.indelible3ui.DefaultDestinationSelectorModel selectorModel = new com.qualatia.indelible.client.indelible3ui.DefaultDestinationSelectorModel();
				// At first start the CD/DVD sets are added with the others, as when the found drive is accepted
				selectorModel.setAddCDDVDSets(allowAutoSelect);
				DefaultDestinationSelectorView selectorView = new DefaultDestinationSelectorView(dialogParent(null));
				selectorView.setModel(selectorModel);
				return selectorView.open();
			}
		});
	}

	@Override
	public DefaultSelectionChoice showDefaultSelectedDialog(Volume volume)
	{
		// Closing the window maps to kAlternate and so reads as "Let Me Choose". Only "Not Now"
		// gives kDontSelect.
		switch (runInformationalAlertSheet(Internationalization.__("Default Destination"),
				MessageFormat.format(Internationalization.__("Back up to \"{0}\"?"), volume.getVolumeName()),
				Internationalization.__("Use It"), Internationalization.__("Let Me Choose"), Internationalization.__("Not Now"), null))
		{
		case kDefault:
			return DefaultSelectionChoice.kAcceptChoice;
		case kAlternate:
			return DefaultSelectionChoice.kLetMeSelect;
		default:
			return DefaultSelectionChoice.kDontSelect;
		}
	}

	@Override
	public void showPreferencesDialog()
	{
		onUIThread(new Callable<Object>()
		{
			public Object call()
			{
				// The model is re-initialized each time, before the view receives it.
				getPreferencesModel().initProperties();
				PreferencesView preferencesView = new PreferencesView(dialogParent(null));
				preferencesView.setModel(getPreferencesModel());
				preferencesView.open();
				return null;
			}
		});
	}

	@Override
	public void showRestoreDialog(final RestoreModel restoreModel)
	{
		onUIThread(new Callable<Object>()
		{
			public Object call()
			{
				// Built here and run through runModal, so the restore dialog counts for
				// isRunningModalDialog while it is open.
				Shell shell = new Shell(dialogParent(null), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
				shell.setText(Internationalization.__("Restore"));
				shell.setLayout(new GridLayout(1, false));
				RestorePanel restorePanel = new RestorePanel(shell);
				restorePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				restorePanel.setModel(restoreModel);
				shell.pack();
				centerOnParent(shell);
				runModal(shell);
				return null;
			}
		});
	}

	@Override
	public void showCompareToDialog()
	{
		onUIThread(new Callable<Object>()
		{
			public Object call()
			{
				CompareToDialog compareToDialog = new CompareToDialog(dialogParent(null));
				compareToDialog.setModel(getCompareToModel());
				return compareToDialog.open();
			}
		});
	}

	@Override
	public void showCompareResultsDialog()
	{
		onUIThread(new Callable<Object>()
		{
			public Object call()
			{
				CompareResultsDialog compareResultsDialog = new CompareResultsDialog(dialogParent(null));
				compareResultsDialog.setModel(compareResultsDialogModel);
				compareResultsDialog.display();
				return null;
			}
		});
	}

	@Override
	public IndelibleVolumeDescriptor showSelectIndelibleVolumeDialog(IndelibleVolumeDescriptor currentSelection)
	{
		return onUIThread(new Callable<IndelibleVolumeDescriptor>()
		{
			public IndelibleVolumeDescriptor call()
			{
				com.qualatia.indelible.client.indelible3ui.IndelibleVolumeSelectorModel selectorModel = new com.qualatia.indelible.client.indelible3ui.IndelibleVolumeSelectorModel();
				selectorModel.setIndelibleVolumeCache(getIndelibleVolumeCache());
				selectorModel.setSelectedVolume(currentSelection);
				IndelibleVolumeSelectorView selectorView = new IndelibleVolumeSelectorView(dialogParent(null));
				selectorView.setModel(selectorModel);
				// A selector that is not confirmed gives null rather than the model's current
				// selection.
				return selectorView.open() ? selectorModel.getSelectedVolume() : null;
			}
		});
	}

	@Override
	public IndelibleVolumeDescriptor showSelectIndelibleCloudVolumeDialog(IndelibleVolumeDescriptor currentSelection)
	{
		return onUIThread(new Callable<IndelibleVolumeDescriptor>()
		{
			public IndelibleVolumeDescriptor call()
			{
				com.qualatia.indelible.client.indelible3ui.IndelibleCloudVolumeSelectorModel selectorModel = new com.qualatia.indelible.client.indelible3ui.IndelibleCloudVolumeSelectorModel();
				selectorModel.setIndelibleVolumeCache(getIndelibleVolumeCache());
				selectorModel.setSelectedVolume(currentSelection);
				IndelibleCloudVolumeSelectorView selectorView = new IndelibleCloudVolumeSelectorView(dialogParent(null));
				selectorView.setModel(selectorModel);
				// Only the kSelected result returns the chosen volume; every other result gives
				// null.
				return selectorView.open() == com.qualatia.indelible.client.indelible3ui.IndelibleCloudVolumeSelectorController.IndelibleCloudVolumeSelectorResult.kSelected
						? selectorModel.getSelectedVolume() : null;
			}
		});
	}

	@Override
	public void openInLogFileViewer(ClientFile logFile)
	{
		onUIThread(new Callable<Object>()
		{
			public Object call() throws Exception
			{
				// A directory is read as a tree log and shown in LogFileViewerView. A plain file
				// is read whole as UTF-8 text, and an IOException from that read comes out of
				// onUIThread wrapped in RuntimeException.
				File file = new File(logFile.getFilePath().getPath());
				Shell viewerShell = new Shell(dialogParent(null), SWT.SHELL_TRIM);
				viewerShell.setText(file.getName());
				viewerShell.setLayout(new org.eclipse.swt.layout.FillLayout());
				if (file.isDirectory())
				{
					com.qualatia.indelible.client.logging.IndelibleTreeLogFile treeLogFile;
					try
					{
						treeLogFile = new com.qualatia.indelible.client.logging.IndelibleTreeLogFile(logFile);
					}
					catch (Exception e)
					{
						// The empty viewer shell is disposed before the alert, so no blank window
						// remains.
						viewerShell.dispose();
						logger.error(new ErrorLogMessage("Could not open log {0}", file), e);
						runErrorAlert(Internationalization.__("Log not readable"), MessageFormat.format(Internationalization.__("The log {0} could not be read."), file.getName()));
						return null;
					}
					new LogFileViewerView(viewerShell).setModels(new com.qualatia.indelible.client.indelible3ui.LogFileViewerModel(treeLogFile),
							new com.qualatia.indelible.client.indelible3ui.LogFileViewerModel(treeLogFile));
				}
				else
				{
					Text logText = new Text(viewerShell, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
					logText.setText(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8));
				}
				// Fixed 900 by 600 size, centred over the dialog parent.
				viewerShell.setSize(900, 600);
				centerOnParent(viewerShell);
				viewerShell.open();
				return null;
			}
		});
	}

	@Override
	public void showAddPredefinedSelectorDialog()
	{
		onUIThread(new Callable<Object>()
		{
			public Object call()
			{
				PredefinedSetsSelectorDialog selectorDialog = new PredefinedSetsSelectorDialog(dialogParent(null));
				selectorDialog.setModel(new com.qualatia.indelible.client.indelible3ui.PredefinedSetsSelectorModel());
				selectorDialog.open();
				return null;
			}
		});
	}

	@Override
	public boolean showScriptEditorDialog(final ScriptEditorModel scriptEditorModel)
	{
		return onUIThread(new Callable<Boolean>()
		{
			public Boolean call()
			{
				ScriptEditorView editor = new ScriptEditorView(dialogParent(null));
				editor.setModel(scriptEditorModel);
				return editor.open();
			}
		});
	}

	@Override
	public void editScheduleForSet(ObjectID operationPlanID, final ScheduleEvent selectedEvent)
	{
		// The ID is the set's: its schedule is shown and the event changed in its schedule list,
		// to be saved with the set
		switchToScheduleViewForSet(operationPlanID);
		// Re-reading the selected set confirms the switch took effect before its schedule list
		// model is used.
		com.qualatia.indelible.client.OperationSet selectedSet = getMainViewModel().getOperationSetInfoModel().getSelectedSet();
		if (selectedSet == null || !operationPlanID.equals(selectedSet.getOID()))
			return;	// The switch to the set was refused
		final com.qualatia.indelible.client.indelible3ui.ScheduleEventListModel scheduleListModel = getMainViewModel().getOperationSetInfoModel().getScheduleListModel();
		onUIThread(new Callable<Object>()
		{
			public Object call()
			{
				// A null answer means the dialog was cancelled, and the list is left as it was.
				ScheduleEvent changedEvent = ScheduleEventDialog.showDialog(dialogParent(null), selectedEvent, scheduleListModel.isDestinationCDDVD());
				if (changedEvent == null)
					return null;
				// The edited event replaces the first event equal to the original. If none
				// matches, as with a new event not yet in the list, it is appended.
				for (int eventNum = 0; eventNum < scheduleListModel.getNumEvents(); eventNum++)
				{
					if (scheduleListModel.getEventAtIndex(eventNum).equals(selectedEvent))
					{
						scheduleListModel.setEvent(eventNum, changedEvent);
						return null;
					}
				}
				scheduleListModel.addEvent(changedEvent);
				return null;
			}
		});
	}

	@Override
	public DialogReturn showExportSupportInfoDialog(ExportSupportInfoModel supportInfoModel)
	{
		return onUIThread(new Callable<DialogReturn>()
		{
			public DialogReturn call()
			{
				ExportSupportInfoDialog exportDialog = new ExportSupportInfoDialog(dialogParent(null));
				exportDialog.setModel(supportInfoModel);
				return exportDialog.open();
			}
		});
	}

	@Override
	public void showHistoryForStatus(ExecutionPlanStatus status)
	{
		runOnUIThread(new TrappedRunnable()
		{
			@Override
			protected void runTrapped()
			{
				if (mainView == null)
					return;
				// showAllHistory runs first. The widget tree is then searched depth-first from the
				// main shell, using the list as a stack, and only the first HistoryView found gets
				// the status.
				mainView.showAllHistory();
				ArrayList<Control> toSearch = new ArrayList<Control>();
				toSearch.add(mainView.getShell());
				while (!toSearch.isEmpty())
				{
					Control curControl = toSearch.remove(toSearch.size()-1);
					if (curControl instanceof HistoryView)
					{
						((HistoryView)curControl).selectStatus(status);
						return;
					}
					if (curControl instanceof Composite)
						toSearch.addAll(java.util.Arrays.asList(((Composite)curControl).getChildren()));
				}
			}
		});
	}

	public BurnSetupProperties selectBurnDevice(DiscBurning discBurning, String repairText, String notRepairableText, int burnLevel)
	{
		return onUIThread(new Callable<BurnSetupProperties>()
		{
			public BurnSetupProperties call()
			{
				// The selector's arguments are the running backup's name, the new volume's name and the copy number.
				com.qualatia.indelible.client.indelible3ui.BurnSetupModel burnSetupModel = new com.qualatia.indelible.client.indelible3ui.BurnSetupModel();
				burnSetupModel.setDiscBurning(discBurning);
				burnSetupModel.setExecutingBackupName(repairText);
				burnSetupModel.setNewVolumeName(notRepairableText);
				burnSetupModel.setCopyNum(burnLevel);
				BurnSetupView burnSetupView = new BurnSetupView(dialogParent(null));
				burnSetupView.setModel(burnSetupModel);
				// Only the Burn result yields burn properties; any other result returns null.
				if (burnSetupView.open() == com.qualatia.indelible.client.indelible3ui.BurnSetupViewIF.BurnSetupViewResult.kBurnPressed)
					return burnSetupModel.getBurnProperties();
				return null;
			}
		});
	}

	/**
	 * Asks on the UI thread; the index of the answer given, or -1.
	 */
	private int ask(final int icon, final String title, final String message, final String... answers)
	{
		Integer answer = onUIThread(new Callable<Integer>()
		{
			public Integer call()
			{
				return BurnSetupView.ask(dialogParent(null), icon, title, message, answers);
			}
		});
		// A missing answer is treated as a closed window (-1).
		return answer == null ? -1 : answer;
	}

	public boolean shouldContinueAfterError(BurnFailedException e) throws RemoteException
	{
		final String message = MessageFormat.format(Internationalization.__("The disc could not be burned: {0}\nInsert another disc and continue?"), e.getMessage());
		// Only Continue (index 1) carries on. Stop or closing the window ends the burn.
		return ask(SWT.ICON_ERROR, Internationalization.__("Burn Failed"), message, Internationalization.__("Stop"), Internationalization.__("Continue")) == 1;
	}

	public int useLimitedPrestagingSpaceOK(long burnAreaSize, long requiredSpace, long availSize)
	{
		// Answers: 0 fill the disc partially, 1 abort, 2 check the space again, 3 change the disc.
		final int[] codes = {1, 3, 2, 0};
		final String message = MessageFormat.format(Internationalization.__("The disc holds {0} but only {1} of the {2} needed to prepare it are free."),
				BackupDashboardView.bytes(burnAreaSize), BackupDashboardView.bytes(availSize), BackupDashboardView.bytes(requiredSpace));
		int answer = ask(SWT.ICON_WARNING, Internationalization.__("Not Enough Space"), message,
				Internationalization.__("Abort"), Internationalization.__("Change Disc"), Internationalization.__("Check Space Again"),
				Internationalization.__("Partially Fill Disc"));
		// codes maps button position to return code. The buttons are Abort, Change Disc, Check
		// Space Again and Partially Fill Disc, so Change Disc (index 1) returns 3, and a closed
		// window counts as abort (1).
		return answer < 0 ? 1 : codes[answer];
	}

	public ClientFile selectNextVolumeForRestore(String[] captionStrings, MediaID[] inMediaIDs) throws IOException
	{
		final String message = MessageFormat.format(Internationalization.__("Insert or mount one of these volumes, then choose where it is: {0}"),
				String.join(", ", captionStrings));
		// Only "Choose..." (index 1) goes on to the folder chooser. Cancelling either step returns
		// null.
		if (ask(SWT.ICON_QUESTION, Internationalization.__("Next Volume"), message, Internationalization.__("Cancel"), Internationalization.__("Choose...")) != 1)
			return null;
		FilePath volumePath = openDirectory(Internationalization.__("Choose the volume"), null);
		return volumePath == null ? null : SystemInfo.getSystemInfo().getClientFileForFile(new File(volumePath.getPath()));
	}

	public ClientFile loadSpecificVolume(VolumeInfo loadVolumeInfo) throws IOException
	{
		// The single-volume case of the same prompt, captioned with the volume's media name.
		return selectNextVolumeForRestore(new String[]{loadVolumeInfo.getMediaName()}, new MediaID[]{loadVolumeInfo.getMediaID()});
	}

	/**
	 * Opens a URL in the desktop's browser, logging a bad one.
	 */
	public static void openURL(String url)
	{
		try
		{
			// Only MalformedURLException is caught here; it is logged and the call returns.
			SystemInfo.getSystemInfo().openUrl(new java.net.URL(url));
		}
		catch (MalformedURLException e)
		{
			logger.error(new ErrorLogMessage("Bad URL {0}", url), e);
		}
	}
}
