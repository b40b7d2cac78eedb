/*
 * Builds and runs the application's main window. The constructor lays out a row of screen buttons
 * and the status display above a StackLayout with one control per MainViewScreen, stores those
 * controls and buttons in EnumMaps, and builds the menu bar. showScreen brings a screen's control
 * to the top and marks its button; button presses and menu choices go to a MainViewController.
 * Menu items have two levels of enablement, a bar-wide flag set by enableMenuBar and a per-item
 * state set by setMenuItemEnabled, and an item is enabled only when both are true. Actions on the
 * backup-set panels reach their controllers through SWTMVCFactory.findController and do nothing
 * when no controller is found.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;
import com.qualatia.indelible.client.indelible3ui.CheckingForUpgradeAvailabilityViewIF;
import com.qualatia.indelible.client.indelible3ui.DestinationsViewIF;
import com.qualatia.indelible.client.indelible3ui.HistoryViewIF;
import com.qualatia.indelible.client.indelible3ui.IndelibleUpdateManager;
import com.qualatia.indelible.client.indelible3ui.LogFileSelectorViewIF;
import com.qualatia.indelible.client.indelible3ui.MVCFactory;
import com.qualatia.indelible.client.indelible3ui.MainViewController;
import com.qualatia.indelible.client.indelible3ui.MainViewIF;
import com.qualatia.indelible.client.indelible3ui.MainViewModel;
import com.qualatia.indelible.client.indelible3ui.MiniStatusDisplayModel;
import com.qualatia.indelible.client.indelible3ui.OperationCompletedModel;
import com.qualatia.indelible.client.indelible3ui.OperationCompletedViewIF;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoController;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoListController;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoListViewIF;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoViewIF;
import com.qualatia.indelible.client.indelible3ui.UpdateAvailableDialogIF;
import com.qualatia.indelible.client.indelible3ui.swt.widgets.ImageButton;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.MonitoredProperties;

import java.text.MessageFormat;
import java.util.EnumMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * The main window: the screen buttons and the status display on top, the current screen below
 * (start-up, backup sets, dashboard, history, destinations) and the menu bar. The panels of
 * the other screens are created by class name through SWTMVCFactory.createPanel.
 */
public class MainView implements MainViewIF
{
	private SWTMVCFactory factory;
	private MainViewController controller;
	private MainViewModel model;
	private Shell shell;
	private MiniStatusDisplayView miniStatusDisplay;
	private ImageButton showSetsButton, showDashboardButton, showHistoryButton, showDestinationsButton;
	private Composite screens;
	private StackLayout screenStack = new StackLayout();
	/**
	 * One control per screen, looked up by showScreen; a screen with no entry leaves the stack
	 * showing nothing.
	 */
	private EnumMap<MainViewScreen, Control> screenControls = new EnumMap<MainViewScreen, Control>(MainViewScreen.class);
	private EnumMap<MainViewScreen, ImageButton> screenButtons = new EnumMap<MainViewScreen, ImageButton>(MainViewScreen.class);
	private MainViewScreen currentScreen;
	private Composite setListPanel, setInfoPanel, historyPanel, destinationsPanel;
	private DashboardView dashboardView;
	private Menu menuBar;
	private EnumMap<MenuItm, MenuItem> menuItems = new EnumMap<MenuItm, MenuItem>(MenuItm.class);
	/**
	 * Holds the per-item state requested through setMenuItemEnabled, kept apart from
	 * menuBarEnabled. It starts as TRUE for each keyed item.
	 */
	private EnumMap<MenuItm, Boolean> menuItemStates = new EnumMap<MenuItm, Boolean>(MenuItm.class);
	/**
	 * Menu items with no MenuItm key; they follow only menuBarEnabled.
	 */
	private MenuItem [] appMenuItems;
	private boolean menuBarEnabled;
	/**
	 * This is true only while showOperationCompletedDialog has its dialog open.
	 */
	private boolean showingOperationCompletedDialog;

	public MainView(SWTMVCFactory factory)
	{
		this.factory = factory;
		// The controller is created before any widget exists; the listeners below read the field
		// only when an event arrives.
		controller = new MainViewController(this);
		shell = new Shell(factory.getDisplay(), SWT.SHELL_TRIM);
		shell.setText(VendorProperties.getAppTitle());
		shell.setLayout(new GridLayout(1, false));
		shell.addListener(SWT.Close, e -> {
			// Vetoing the close sends the window's close box down the same quitPressed path as the
			// Quit menu item, so the shell is not closed here.
			e.doit = false;
			factory.quitPressed();
		});

		Composite top = new Composite(shell, SWT.NONE);
		top.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		top.setLayout(new GridLayout(5, false));
		// Each screen button starts disabled and is registered in screenButtons; the enableShow
		// methods turn the buttons on.
		showSetsButton = screenButton(top, Internationalization.__("Backup Sets"), MainViewScreen.kBackupSetScreen);
		showSetsButton.addListener(SWT.Selection, e -> controller.showSetInfoButtonPressed());
		showDashboardButton = screenButton(top, Internationalization.__("Dashboard"), MainViewScreen.kDashboardScreen);
		showDashboardButton.addListener(SWT.Selection, e -> controller.showDashboardButtonPressed());
		showHistoryButton = screenButton(top, Internationalization.__("History"), MainViewScreen.kHistoryScreen);
		showHistoryButton.addListener(SWT.Selection, e -> controller.showHistoryButtonPressed());
		showDestinationsButton = screenButton(top, Internationalization.__("Destinations"), MainViewScreen.kDestinationsScreen);
		showDestinationsButton.addListener(SWT.Selection, e -> controller.showDestinationsButtonPressed());
		miniStatusDisplay = new MiniStatusDisplayView(top);
		GridData statusData = new GridData(SWT.FILL, SWT.FILL, true, false);
		statusData.heightHint = 110;
		miniStatusDisplay.setLayoutData(statusData);
		miniStatusDisplay.setShowSetTarget(this);

		screens = new Composite(shell, SWT.NONE);
		screens.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		screens.setLayout(screenStack);

		Composite startup = new Composite(screens, SWT.NONE);
		startup.setLayout(new GridLayout(1, false));
		Label startupLabel = new Label(startup, SWT.CENTER);
		startupLabel.setText(MessageFormat.format(Internationalization.__("{0} is starting..."), VendorProperties.getAppNameString()));
		startupLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		// The start-up screen has a control but no button, so showing it deselects every button.
		screenControls.put(MainViewScreen.kStartupScreen, startup);

		SashForm setsScreen = new SashForm(screens, SWT.HORIZONTAL);
		// Panels come from SWTMVCFactory.createPanel by class name. They are kept as Composite and
		// cast to a view interface only where an instanceof check passes.
		setListPanel = SWTMVCFactory.createPanel("OperationSetInfoListView", setsScreen);
		setInfoPanel = SWTMVCFactory.createPanel("OperationSetInfoView", setsScreen);
		// Weights of 1:2 give the set list one third of the sash width and the set detail two
		// thirds.
		setsScreen.setWeights(new int[]{1, 2});
		screenControls.put(MainViewScreen.kBackupSetScreen, setsScreen);

		dashboardView = new DashboardView(screens);
		screenControls.put(MainViewScreen.kDashboardScreen, dashboardView);
		historyPanel = SWTMVCFactory.createPanel("HistoryView", screens);
		screenControls.put(MainViewScreen.kHistoryScreen, historyPanel);
		destinationsPanel = SWTMVCFactory.createPanel("DestinationsView", screens);
		screenControls.put(MainViewScreen.kDestinationsScreen, destinationsPanel);

		createMenuBar();
		showScreen(MainViewScreen.kStartupScreen);
		// 960 by 680 is the size kept when no saved bounds can be restored, so this must run
		// before restoreBounds.
		shell.setSize(960, 680);
		restoreBounds();
	}

	private ImageButton screenButton(Composite parent, String text, MainViewScreen screen)
	{
		ImageButton button = new ImageButton(parent, SWT.NONE);
		button.setText(text);
		button.setEnabled(false);
		button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		screenButtons.put(screen, button);
		return button;
	}

	private MenuItem menuItem(Menu menu, String text, int accelerator, MenuItm item, Runnable action)
	{
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(text);
		if (accelerator != 0)
			menuItem.setAccelerator(accelerator);
		menuItem.addListener(SWT.Selection, e -> action.run());
		if (item != null)
		{
			menuItems.put(item, menuItem);
			menuItemStates.put(item, Boolean.TRUE);
		}
		return menuItem;
	}

	private void createMenuBar()
	{
		menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);
		MenuItem fileHeader = new MenuItem(menuBar, SWT.CASCADE);
		fileHeader.setText(Internationalization.__("&File"));
		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileHeader.setMenu(fileMenu);
		// SWT.MOD1 is the platform's primary modifier: Command on macOS and Ctrl elsewhere.
		menuItem(fileMenu, Internationalization.__("&New Backup Set"), SWT.MOD1 + 'N', MenuItm.kNewBackupSetItem, () -> controller.newBackupSet());
		menuItem(fileMenu, Internationalization.__("&Save Backup Set"), SWT.MOD1 + 'S', MenuItm.kSaveBackupSetItem, () -> controller.saveBackupSet());
		menuItem(fileMenu, Internationalization.__("D&uplicate Backup Set"), SWT.MOD1 + 'D', MenuItm.kDuplicateBackupSetItem, () -> controller.duplicateBackupSet());
		menuItem(fileMenu, Internationalization.__("De&lete Backup Set"), 0, MenuItm.kDeleteBackupSetItem, () -> controller.deleteBackupSet());
		menuItem(fileMenu, Internationalization.__("Add &Predefined Set..."), 0, MenuItm.kAddPredefinedSetItem, () -> controller.addPredefinedSet());
		menuItem(fileMenu, Internationalization.__("Set Default &Destination..."), 0, MenuItm.kSetDefaultDestinationItem, () -> controller.setDefaultDestination());
		new MenuItem(fileMenu, SWT.SEPARATOR);
		MenuItem preferencesItem = menuItem(fileMenu, Internationalization.__("P&references..."), 0, null, () -> factory.showPreferencesDialog());
		MenuItem exportItem = menuItem(fileMenu, Internationalization.__("&Export Support Info..."), 0, null, () -> controller.exportSupportInfoMenuItemSelected());
		new MenuItem(fileMenu, SWT.SEPARATOR);
		menuItem(fileMenu, Internationalization.__("&Quit"), SWT.MOD1 + 'Q', null, () -> factory.quitPressed());

		MenuItem helpHeader = new MenuItem(menuBar, SWT.CASCADE);
		helpHeader.setText(Internationalization.__("&Help"));
		Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
		helpHeader.setMenu(helpMenu);
		menuItem(helpMenu, MessageFormat.format(Internationalization.__("{0} &Help"), VendorProperties.getAppNameString()), SWT.F1, null, () -> controller.helpMenuItemSelected());
		MenuItem logsItem = menuItem(helpMenu, Internationalization.__("Show &Log Files..."), 0, null, () -> controller.showTextLogFilesSelector());
		MenuItem updatesItem = menuItem(helpMenu, Internationalization.__("Check for &Updates..."), 0, null, () -> MVCFactory.getMVCFactory().checkForUpdates(false));
		MenuItem uninstallItem = menuItem(helpMenu, MessageFormat.format(Internationalization.__("&Uninstall {0}..."), VendorProperties.getAppNameString()), 0, null, () -> factory.showUninstaller());
		new MenuItem(helpMenu, SWT.SEPARATOR);
		MenuItem aboutItem = menuItem(helpMenu, MessageFormat.format(Internationalization.__("&About {0}"), VendorProperties.getAppNameString()), 0, null, () -> factory.showAboutBox());
		// These unkeyed items follow only the bar-wide flag. Quit and the help item are not in
		// this list, so enableMenuBar never disables them.
		appMenuItems = new MenuItem[]{preferencesItem, exportItem, logsItem, updatesItem, uninstallItem, aboutItem};
		// In the start-up state, every keyed item and every item in appMenuItems is disabled until
		// enableMenuBar(true) is called.
		enableMenuBar(false);
	}

	/**
	 * The items that need the daemon stay disabled until start-up has finished.
	 */
	public void enableMenuBar(boolean enabled)
	{
		menuBarEnabled = enabled;
		for (MenuItem appItem:appMenuItems)
			appItem.setEnabled(enabled);
		// A keyed item is enabled only when the bar is on and its own state is on. For example,
		// setMenuItemEnabled(kSaveBackupSetItem, true) while the bar is off leaves the item
		// disabled, and a later enableMenuBar(true) turns it on; an item set to false stays off
		// when the bar is turned on.
		for (MenuItm item:menuItems.keySet())
			menuItems.get(item).setEnabled(enabled && menuItemStates.get(item));
	}

	public boolean isMenuBarEnabled()
	{
		return menuBarEnabled;
	}

	public Shell getShell()
	{
		return shell;
	}

	public MainViewScreen getScreen()
	{
		return currentScreen;
	}

	public MiniStatusDisplayView getMiniStatusDisplay()
	{
		return miniStatusDisplay;
	}

	public Composite getSetInfoPanel()
	{
		return setInfoPanel;
	}

	public Composite getSetListPanel()
	{
		return setListPanel;
	}

	public void open()
	{
		shell.open();
	}

	private void restoreBounds()
	{
		MonitoredProperties uiPreferences = IndelibleClientPreferences.getUIPreferences();
		// Bounds are stored as "x,y,width,height". With no preferences or no entry, the default
		// size stays.
		String bounds = uiPreferences == null ? null : uiPreferences.getProperty(SWTMVCFactory.kMainWindowBoundsPropertyName);
		if (bounds == null)
			return;
		String [] parts = bounds.split(",");
		try
		{
			// Anything other than exactly four parts is ignored. Width and height are raised to at
			// least 400 and 300, so "10,20,200,900" gives x 10, y 20, width 400 and height 900.
			if (parts.length == 4)
				shell.setBounds(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Math.max(400, Integer.parseInt(parts[2])), Math.max(300, Integer.parseInt(parts[3])));
		}
		catch (NumberFormatException e)
		{
			// Damaged entry: default size
		}
	}

	public void setMiniStatusDisplayModel(MiniStatusDisplayModel msdm)
	{
		miniStatusDisplay.setModel(msdm);
		controller.setMiniStatusDisplayModel(msdm);
	}

	private OperationSetInfoController infoController()
	{
		// Returns null when the panel has no such controller; each caller picks its own default
		// for that case.
		return SWTMVCFactory.findController(setInfoPanel, OperationSetInfoController.class);
	}

	private OperationSetInfoListController listController()
	{
		return SWTMVCFactory.findController(setListPanel, OperationSetInfoListController.class);
	}

	public void showScreen(MainViewScreen screenToShow)
	{
		currentScreen = screenToShow;
		// StackLayout shows only topControl; layout(true) below makes the change visible.
		screenStack.topControl = screenControls.get(screenToShow);
		for (MainViewScreen screen:screenButtons.keySet())
			screenButtons.get(screen).setSelected(screen == screenToShow);
		screens.layout(true);
	}

	public void setModel(MainViewModel model)
	{
		// The model must not be null, because every sub-model getter below is called on it.
		this.model = model;
		controller.setModel(model);
		// Both backup-set panels receive the same OperationSetInfoModel.
		if (setListPanel instanceof OperationSetInfoListViewIF)
			((OperationSetInfoListViewIF)setListPanel).setModel(model.getOperationSetInfoModel());
		if (setInfoPanel instanceof OperationSetInfoViewIF)
			((OperationSetInfoViewIF)setInfoPanel).setModel(model.getOperationSetInfoModel());
		dashboardView.setModel(model.getDashboardModel());
		dashboardView.setHistoryModel(model.getHistoryModel());
		// The history panel gets the model nested inside the history model, while the dashboard
		// gets the outer one.
		if (historyPanel instanceof HistoryViewIF)
			((HistoryViewIF)historyPanel).setModel(model.getHistoryModel().getHistoryModel());
		if (destinationsPanel instanceof DestinationsViewIF)
			((DestinationsViewIF)destinationsPanel).setModel(model.getDestinationsModel());
	}

	public IndelibleVolumeDescriptor showSelectIndelibleVolumeDialog(IndelibleVolumeDescriptor initialVolume)
	{
		return factory.showSelectIndelibleVolumeDialog(initialVolume);
	}

	public void showSetPressed()
	{
		controller.showSetPressed();
	}

	public void switchToOperationSet(String setName)
	{
		// This is the same controller call as showSetPressed, but with the name of the set to
		// show.
		controller.showSetPressed(setName);
	}

	public void showOperationSetDetailScreen(OperationSetDetailViewIF.DetailView detailView)
	{
		if (setInfoPanel instanceof OperationSetInfoViewIF)
			((OperationSetInfoViewIF)setInfoPanel).showOperationSetDetailScreen(detailView);
	}

	public boolean canSwitchSets()
	{
		OperationSetInfoController infoController = infoController();
		// With no info controller, switching sets is allowed.
		return infoController == null || infoController.canSwitchSets();
	}

	public void scrollInfoListTo(int switchToNum)
	{
		if (setInfoPanel instanceof OperationSetInfoViewIF)
			((OperationSetInfoViewIF)setInfoPanel).scrollInfoListTo(switchToNum);
	}

	public void enableShowInfoButton(boolean enable)
	{
		showSetsButton.setEnabled(enable);
	}

	public void enableShowDashboardButton(boolean enable)
	{
		showDashboardButton.setEnabled(enable);
	}

	public void enableShowHistoryButton(boolean enable)
	{
		showHistoryButton.setEnabled(enable);
	}

	public void enableShowDestinationsButton(boolean enable)
	{
		showDestinationsButton.setEnabled(enable);
	}

	public void setMenuItemEnabled(MenuItm item, boolean enabled)
	{
		// kAll is never stored itself; it applies the given state to every keyed item one by one.
		if (item == MenuItm.kAll)
		{
			for (MenuItm curItem:menuItems.keySet())
				setMenuItemEnabled(curItem, enabled);
			return;
		}
		// The state is kept even while the bar is disabled, so it takes effect when
		// enableMenuBar(true) runs.
		menuItemStates.put(item, enabled);
		MenuItem menuItem = menuItems.get(item);
		// A MenuItm with no menu item only has its state recorded.
		if (menuItem != null)
			menuItem.setEnabled(menuBarEnabled && enabled);
	}

	public void saveSetPressed()
	{
		OperationSetInfoController infoController = infoController();
		if (infoController != null)
			infoController.saveButtonPressed();
	}

	public void newSetPressed()
	{
		OperationSetInfoController infoController = infoController();
		if (infoController != null)
			infoController.newSetPressed();
	}

	public void duplicateBackupSet()
	{
		OperationSetInfoListController listController = listController();
		// A selected set number below 0 means no set is selected, and then nothing happens; the
		// same holds with no list controller or no model.
		if (listController != null && model != null && model.getOperationSetInfoModel().getSelectedSetNum() >= 0)
			listController.duplicatePressed(model.getOperationSetInfoModel().getSelectedSetNum());
	}

	public void deleteBackupSet()
	{
		OperationSetInfoListController listController = listController();
		if (listController != null && model != null && model.getOperationSetInfoModel().getSelectedSetNum() >= 0)
			listController.deleteButtonPressed(model.getOperationSetInfoModel().getSelectedSetNum());
	}

	public void addPredefinedSet()
	{
		factory.showAddPredefinedSelectorDialog();
	}

	public void setDefaultDestination()
	{
		factory.showDefaultSelectorDialog(false);
	}

	/**
	 * Keeps the window's position and size in the UI preferences.
	 */
	public void updateUIProperties()
	{
		MonitoredProperties uiPreferences = IndelibleClientPreferences.getUIPreferences();
		// Nothing is saved while the window is maximized, so the stored bounds stay those of the
		// normal window. The format written matches what restoreBounds reads.
		if (uiPreferences == null || shell.isDisposed() || shell.getMaximized())
			return;
		org.eclipse.swt.graphics.Rectangle bounds = shell.getBounds();
		uiPreferences.setProperty(SWTMVCFactory.kMainWindowBoundsPropertyName, bounds.x+","+bounds.y+","+bounds.width+","+bounds.height);
	}

	public OperationCompletedViewIF.OperationCompletedReturn showOperationCompletedDialog(OperationCompletedModel operationCompletedModel)
	{
		Object view = SWTMVCFactory.createView("OperationCompletedView", Shell.class, shell);
		// Throws UnsupportedOperationException when the created object is not an
		// OperationCompletedViewIF.
		if (!(view instanceof OperationCompletedViewIF))
			throw new UnsupportedOperationException("showOperationCompletedDialog: view not yet");
		OperationCompletedViewIF completedView = (OperationCompletedViewIF)view;
		// The finally block clears the flag even when setModel or open throws, so
		// showingOperationCompletedDialog reports true only while the dialog is up.
		showingOperationCompletedDialog = true;
		try
		{
			completedView.setModel(operationCompletedModel);
			return completedView.open();
		}
		finally
		{
			showingOperationCompletedDialog = false;
		}
	}

	public boolean showingOperationCompletedDialog()
	{
		return showingOperationCompletedDialog;
	}

	public void showAllHistory()
	{
		showScreen(MainViewScreen.kHistoryScreen);
	}

	public UpdateAvailableDialogIF.UpdateAvailableReturn showUpgradeAvailableDialog(boolean upgradeRequired)
	{
		return new UpdateAvailableDialog(shell).open();
	}

	public boolean showShouldCheckForUpdatesDialog()
	{
		// Returns true only when the alert's answer is kDefault.
		return factory.runInformationalAlertSheet(Internationalization.__("Check for updates?"),
				MessageFormat.format(Internationalization.__("Should {0} check for updates when it starts?"), VendorProperties.getAppNameString()),
				Internationalization.__("Check Automatically"), Internationalization.__("Don't Check"), null, shell) == MVCFactory.DialogReturn.kDefault;
	}

	public CheckingForUpgradeAvailabilityViewIF.CheckForUpdateResult showCheckForUpdates(IndelibleUpdateManager updateManager)
	{
		CheckingForUpgradeAvailabilityView checkView = new CheckingForUpgradeAvailabilityView(shell);
		checkView.setUpdateManager(updateManager);
		return checkView.open();
	}

	public void showLogFilesSelector()
	{
		Object view = SWTMVCFactory.createView("LogFileSelectorView", Shell.class, shell);
		if (!(view instanceof LogFileSelectorViewIF))
			throw new UnsupportedOperationException("showLogFilesSelector: view not yet");
		((LogFileSelectorViewIF)view).setModel(factory.getLogFileSelectorModel());
		try
		{
			// open is looked up by name and invoked by reflection. A failed lookup, or an
			// exception thrown inside open and wrapped by invoke, both come out as
			// IllegalStateException.
			view.getClass().getMethod("open").invoke(view);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("LogFileSelectorView has no open()", e);
		}
	}

	public void showHelpWindow()
	{
		factory.showHelpWindow();
	}

	public boolean exitAppPressed()
	{
		OperationSetInfoController infoController = infoController();
		// With no info controller nothing blocks quitting; otherwise the info controller decides.
		return infoController == null || infoController.exitAppPressed();
	}

	public boolean isEditing()
	{
		OperationSetInfoController infoController = infoController();
		// Returns false when there is no info controller.
		return infoController != null && infoController.isEditing();
	}
}
