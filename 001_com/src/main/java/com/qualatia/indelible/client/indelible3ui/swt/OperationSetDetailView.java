/*
 * Builds the editor for one set's settings: a name field, one radio button per backup type, two
 * check boxes, and a tab folder with a page for each detail screen. The sources-and-destination
 * page holds two alternative panels, one for backups and one for synchronizing, and only one of
 * them is shown at a time. Pages for other screens are filled with panels from the factory.
 * setModel hands each panel its sub-model when the panel implements the matching view interface,
 * then hands the whole model to the controller. The updating flag stops name changes made by
 * setDisplayName from being reported back to the controller.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.HistoryViewIF;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailController;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailModel;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF;
import com.qualatia.indelible.client.indelible3ui.RulesSelectorViewIF;
import com.qualatia.indelible.client.indelible3ui.ScriptListViewIF;

import java.util.EnumMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * The details of the selected set: its name, backup type and one tab per detail screen, each
 * holding the views of that screen.
 */
public class OperationSetDetailView extends Composite implements OperationSetDetailViewIF
{
	/**
	 * Indexed by UIBackupType.getOrder(), like the button arrays below, so the order here must
	 * follow getOrder values rather than the enum's declaration order.
	 */
	private static final String[] kBackupTypeNames = {__("Copy"), __("Clone"), __("Versioned"), __("Full"),
		__("Incremental"), __("Synchronize")};
	/**
	 * Assigned at the end of the constructor; the listeners below dereference it only when user
	 * events arrive.
	 */
	private OperationSetDetailController controller;
	Text nameText;
	/**
	 * Both arrays are indexed by getOrder(); the per-type enabled flags are combined with
	 * typeButtonsEditable and versionedDisabled in updateBackupTypeButtons.
	 */
	private Button [] backupTypeButtons = new Button[UIBackupType.values().length];
	private boolean [] backupTypeEnabled = new boolean[UIBackupType.values().length];
	private boolean typeButtonsEditable = true, versionedDisabled;
	private Button completeScanButton, newBaseLineButton;
	private TabFolder tabFolder;
	/**
	 * Holds only the five views registered by addTab in the constructor, so getDetailPage and
	 * showOperationSetDetailScreen expect one of those keys.
	 */
	private EnumMap<DetailView, TabItem> tabs = new EnumMap<DetailView, TabItem>(DetailView.class);
	/**
	 * Both are children of the same page; showSourceDestinationPanel keeps exactly one of them
	 * visible and laid out.
	 */
	private Composite backupPanel, synchronizePanel;
	MultipleDVSelectorView sourcesView;
	BackupDestinationSelectorView destinationView;
	private VolumeDirectorySelectorView synchronizeSourceView, synchronizeDestinationView;
	private Combo synchronizeMissingItemsCombo;
	/**
	 * These come from the factory and may be placeholders, so setModel checks each against its
	 * view interface before passing a model.
	 */
	private Composite rulesPanel, beforeScriptsPanel, afterScriptsPanel, historyPanel;
	/**
	 * True only while setDisplayName is writing the text.
	 */
	private boolean updating;

	public OperationSetDetailView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		new Label(this, SWT.NONE).setText(__("Name:"));
		nameText = new Text(this, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				// Skips the programmatic edit made by setDisplayName, so the controller hears only
				// user typing.
				if (!updating)
					controller.displayNameChanged();
			}
		});
		new Label(this, SWT.NONE).setText(__("Backup type:"));
		Composite typeComposite = new Composite(this, SWT.NONE);
		// Three columns, so the six type buttons wrap into two rows; being radios in one
		// composite, SWT lets only one be selected.
		typeComposite.setLayout(new GridLayout(3, false));
		for (UIBackupType curType:UIBackupType.values())
		{
			Button typeButton = new Button(typeComposite, SWT.RADIO);
			typeButton.setText(kBackupTypeNames[curType.getOrder()]);
			typeButton.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// SWT sends a selection event both to the radio losing selection and to the
					// one gaining it; checking getSelection reports only the newly chosen type.
					if (((Button)e.widget).getSelection())
						controller.backupTypeSelected();
				}
			});
			backupTypeButtons[curType.getOrder()] = typeButton;
			// Every type starts enabled until setEnabledBackupType turns one off.
			backupTypeEnabled[curType.getOrder()] = true;
		}
		completeScanButton = new Button(this, SWT.CHECK);
		completeScanButton.setText(__("Scan all files on the next run"));
		newBaseLineButton = new Button(this, SWT.CHECK);
		newBaseLineButton.setText(__("Create a new baseline on the next run"));

		tabFolder = new TabFolder(this, SWT.NONE);
		// Spans both grid columns and takes the remaining height.
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		Composite sourceDestinationPage = addTab(DetailView.kSourceDestinationView, __("Sources and Destination"));
		rulesPanel = addPanel(addTab(DetailView.kRulesView, __("Rules")), "RulesSelectorView");
		Composite scriptsPage = addTab(DetailView.kScriptsView, __("Scripts"));
		new Label(scriptsPage, SWT.NONE).setText(__("Before the set runs:"));
		beforeScriptsPanel = addPanel(scriptsPage, "ScriptListView");
		new Label(scriptsPage, SWT.NONE).setText(__("After the set runs:"));
		afterScriptsPanel = addPanel(scriptsPage, "ScriptListView");
		// The schedule page stays empty here; OperationSetInfoView adds its panel through
		// getDetailPage.
		addTab(DetailView.kScheduleView, __("Schedule"));
		historyPanel = addPanel(addTab(DetailView.kHistoryView, __("History")), "HistoryView");

		backupPanel = new Composite(sourceDestinationPage, SWT.NONE);
		backupPanel.setLayout(new GridLayout(1, false));
		backupPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(backupPanel, SWT.NONE).setText(__("Back up:"));
		sourcesView = new MultipleDVSelectorView(backupPanel);
		sourcesView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(backupPanel, SWT.NONE).setText(__("To:"));
		destinationView = new BackupDestinationSelectorView(backupPanel);
		destinationView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		synchronizePanel = new Composite(sourceDestinationPage, SWT.NONE);
		synchronizePanel.setLayout(new GridLayout(2, false));
		synchronizePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(synchronizePanel, SWT.NONE).setText(__("Synchronize:"));
		synchronizeSourceView = new VolumeDirectorySelectorView(synchronizePanel);
		synchronizeSourceView.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(synchronizePanel, SWT.NONE).setText(__("With:"));
		synchronizeDestinationView = new VolumeDirectorySelectorView(synchronizePanel);
		synchronizeDestinationView.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(synchronizePanel, SWT.NONE).setText(__("Items missing from the source:"));
		synchronizeMissingItemsCombo = new Combo(synchronizePanel, SWT.READ_ONLY);
		// Item positions 0, 1 and 2 are the indexes used by setSynchronizeMissingItemsAction and
		// returned by getSynchronizeMissingItemsAction.
		synchronizeMissingItemsCombo.setItems(new String[]{__("Leave them"), __("Delete them"), __("Move them to the trash")});
		synchronizeMissingItemsCombo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				controller.synchronizeMissingItemsSelected();
			}
		});
		// The backup panel is the one shown until the controller asks for the synchronize panel.
		showBackupSourceDestinationSelector();
		controller = new OperationSetDetailController(this);
	}

	/**
	 * Creates a tab with a one-column page as its control and records it under detailView so the
	 * page can be found later.
	 */
	private Composite addTab(DetailView detailView, String title)
	{
		TabItem tab = new TabItem(tabFolder, SWT.NONE);
		tab.setText(title);
		Composite page = new Composite(tabFolder, SWT.NONE);
		page.setLayout(new GridLayout(1, false));
		tab.setControl(page);
		tabs.put(detailView, tab);
		return page;
	}

	/**
	 * The view of another screen, made by the factory (a placeholder while it is missing).
	 */
	static Composite addPanel(Composite page, String viewName)
	{
		Composite panel = SWTMVCFactory.createPanel(viewName, page);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return panel;
	}

	/**
	 * The page of a detail screen, for the view that fills it.
	 */
	public Composite getDetailPage(DetailView detailView)
	{
		// The control is the page composite that addTab attached to the tab.
		return (Composite)tabs.get(detailView).getControl();
	}

	public void setModel(OperationSetDetailModel model)
	{
		sourcesView.setModel(model.getBackupSetSourceModel());
		destinationView.setModel(model.getSourceDestinationModel());
		synchronizeSourceView.setModel(model.getSynchronizeSetSourceModel());
		// The synchronize destination model is taken from the source-destination model rather than
		// from its own getter.
		synchronizeDestinationView.setModel(model.getSourceDestinationModel().getSynchronizeVDModel());
		if (rulesPanel instanceof RulesSelectorViewIF)
			((RulesSelectorViewIF)rulesPanel).setModel(model.getRulesSelectorModel());
		if (beforeScriptsPanel instanceof ScriptListViewIF)
			((ScriptListViewIF)beforeScriptsPanel).setModel(model.getBeforeModel());
		if (afterScriptsPanel instanceof ScriptListViewIF)
			((ScriptListViewIF)afterScriptsPanel).setModel(model.getAfterModel());
		if (historyPanel instanceof HistoryViewIF)
			((HistoryViewIF)historyPanel).setModel(model.getHistoryModel());
		// The controller gets the model last, after every subview has its own.
		controller.setModel(model);
	}

	public void setBackupType(UIBackupType backupType)
	{
		// Selects only the matching button; setSelection does not fire selection events in SWT, so
		// the controller is not notified.
		for (UIBackupType curType:UIBackupType.values())
			backupTypeButtons[curType.getOrder()].setSelection(curType == backupType);
	}

	public UIBackupType getBackupType()
	{
		// Returns the first selected type in values() order, or kSimpleCopy when no radio is
		// selected.
		for (UIBackupType curType:UIBackupType.values())
		{
			if (backupTypeButtons[curType.getOrder()].getSelection())
				return curType;
		}
		return UIBackupType.kSimpleCopy;
	}

	public void setEnabledBackupType(UIBackupType uiBackupType, boolean enabled)
	{
		backupTypeEnabled[uiBackupType.getOrder()] = enabled;
		updateBackupTypeButtons();
	}

	public void enableBackupTypeButtons(boolean editable)
	{
		typeButtonsEditable = editable;
		nameText.setEditable(editable);
		updateBackupTypeButtons();
	}

	public void disableVersioned(boolean disable)
	{
		versionedDisabled = disable;
		updateBackupTypeButtons();
	}

	/**
	 * A button is enabled only when editing is allowed, its type is enabled, and it is not the
	 * versioned type while versions are disabled; for example, with versionedDisabled true, every
	 * type except kVersionedCopy keeps its state, and with typeButtonsEditable false all six are
	 * disabled.
	 */
	private void updateBackupTypeButtons()
	{
		for (UIBackupType curType:UIBackupType.values())
		{
			boolean enabled = typeButtonsEditable && backupTypeEnabled[curType.getOrder()]
				&& !(versionedDisabled && curType == UIBackupType.kVersionedCopy);
			backupTypeButtons[curType.getOrder()].setEnabled(enabled);
		}
	}

	public void showSynchronizationSourceDestinationSelector()
	{
		showSourceDestinationPanel(synchronizePanel);
	}

	public void showBackupSourceDestinationSelector()
	{
		showSourceDestinationPanel(backupPanel);
	}

	private void showSourceDestinationPanel(Composite showPanel)
	{
		for (Composite panel:new Composite[]{backupPanel, synchronizePanel})
		{
			// Setting exclude makes GridLayout give the hidden panel no space, so the shown one
			// fills the page.
			panel.setVisible(panel == showPanel);
			((GridData)panel.getLayoutData()).exclude = panel != showPanel;
		}
		// Relayouts the shared page and all its descendants so the exclude changes take effect.
		showPanel.getParent().layout(true, true);
	}

	public void setDisplayName(String operationSetName)
	{
		updating = true;
		// A null name is shown as an empty string; the text is rewritten only when it differs,
		// leaving the caret alone when nothing changed.
		if (!nameText.getText().equals(operationSetName == null ? "" : operationSetName))
			nameText.setText(operationSetName == null ? "" : operationSetName);
		updating = false;
	}

	public String getDisplayName()
	{
		return nameText.getText();
	}

	public void showOperationSetDetailScreen(DetailView detailView)
	{
		tabFolder.setSelection(tabs.get(detailView));
	}

	public boolean getDoCompleteScan()
	{
		return completeScanButton.getSelection();
	}

	public boolean getCreateNewBaseLine()
	{
		return newBaseLineButton.getSelection();
	}

	public void showCreateNewBaseLineButton(boolean show)
	{
		// Only visibility changes, so the check box keeps its grid cell.
		newBaseLineButton.setVisible(show);
	}

	public int getSynchronizeMissingItemsAction()
	{
		// Returns -1 when no choice is selected.
		return synchronizeMissingItemsCombo.getSelectionIndex();
	}

	public void setSynchronizeMissingItemsAction(int missingItemsAction)
	{
		// The model's action codes 256, 512 and 1024 are the choices 0, 1 and 2
		switch (missingItemsAction)
		{
		// Codes other than these three leave the current choice unchanged.
		case 256:
			synchronizeMissingItemsCombo.select(0);
			break;
		case 512:
			synchronizeMissingItemsCombo.select(1);
			break;
		case 1024:
			synchronizeMissingItemsCombo.select(2);
			break;
		}
	}

	public void updateList(boolean rebuild)
	{
		// Relayouts this view and all its descendants, flushing cached sizes when rebuild is true.
		layout(rebuild, true);
	}
}
