/*
 * Frames the selected set's editor: a top row with New Set, Add Predefined Sets, Duplicate, Delete
 * and a list detail-level combo, then either a welcome label or the scrolling detail view, then
 * Revert, Save and Run Now. Each button is routed through buttonPressed to the controller, to the
 * factory, or to the list of sets found as a sibling in the same parent. The question and notice
 * methods wrap the factory's alert sheets and turn the pressed button into the disposition the
 * controller expects. Display-wide resize and move filters schedule one deferred refit of the
 * scroller's minimum height at a time and are removed when this view is disposed.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.indelible3ui.MVCFactory.DialogReturn;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoController;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoListViewIF.OperationSetInfoListDetailLevel;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoModel;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoViewIF;
import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryViewIF.PassPhraseReturnCode;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventListViewIF;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * The selected set: add, duplicate and delete buttons, the set's details, and save, revert and
 * start. The list of sets is the OperationSetInfoListView beside it in the same parent.
 */
public class OperationSetInfoView extends Composite implements OperationSetInfoViewIF
{
	private OperationSetInfoController controller;
	private OperationSetInfoModel model;
	private Button addButton, predefinedButton, duplicateButton, deleteButton, revertButton, saveButton, startButton;
	private Combo detailLevelCombo;
	private Label welcomeLabel;
	private OperationSetDetailView detailView;
	private ScrolledComposite detailScroller;
	private Composite schedulePanel;
	/**
	 * deleting is true only while the Delete button's deletion runs; fitPending is true from
	 * scheduling a refit until it runs, merging bursts of events into one.
	 */
	private boolean deleting, fitPending;

	public OperationSetInfoView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		Composite topRow = new Composite(this, SWT.NONE);
		// Five columns hold the four buttons and the combo on one row.
		topRow.setLayout(new GridLayout(5, false));
		addButton = addButton(topRow, __("New Set"));
		predefinedButton = addButton(topRow, __("Add Predefined Sets..."));
		duplicateButton = addButton(topRow, __("Duplicate"));
		deleteButton = addButton(topRow, __("Delete"));
		detailLevelCombo = new Combo(topRow, SWT.READ_ONLY);
		// Item positions must match the level numbers used by setListDetailLevel and
		// getListDetailLevel.
		detailLevelCombo.setItems(new String[]{__("Names only"), __("Names and descriptions"), __("All details")});
		detailLevelCombo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				controller.detailLevelSelected();
			}
		});
		// The label and the scroller share this view's main area; showWelcomeScreen shows and lays
		// out just one of them.
		welcomeLabel = new Label(this, SWT.WRAP);
		welcomeLabel.setText(__("Choose a set in the list, or click New Set or Add Predefined Sets to make one."));
		welcomeLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		detailScroller = new ScrolledComposite(this, SWT.V_SCROLL);
		detailScroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		detailScroller.setExpandHorizontal(true);
		// Expanding both ways makes the details fill the viewport; the minimum height from
		// fitDetailView decides when the vertical bar appears.
		detailScroller.setExpandVertical(true);
		detailView = new OperationSetDetailView(detailScroller);
		detailScroller.setContent(detailView);
		// The details scroll when the window is too low for them; their height is fitted again
		// whenever something in them moves or changes size
		Listener fitLater = e -> {
			// Walks up from the event's widget and schedules a refit when it reaches the scroller,
			// so only widgets inside the details count; non-control widgets are skipped, and a
			// pending refit ends the walk.
			for (Control control = e.widget instanceof Control ? (Control)e.widget : null; control != null && !fitPending; control = control.getParent())
			{
				if (control == detailScroller)
				{
					fitPending = true;
					getDisplay().asyncExec(this::fitDetailView);
				}
			}
		};
		// Display filters see these events from every widget in the application, which is why the
		// ancestor check above is needed and why both filters are removed on dispose.
		getDisplay().addFilter(SWT.Resize, fitLater);
		getDisplay().addFilter(SWT.Move, fitLater);
		addListener(SWT.Dispose, e -> {
			getDisplay().removeFilter(SWT.Resize, fitLater);
			getDisplay().removeFilter(SWT.Move, fitLater);
		});
		// Fills the Schedule page that OperationSetDetailView leaves empty.
		schedulePanel = OperationSetDetailView.addPanel(detailView.getDetailPage(OperationSetDetailViewIF.DetailView.kScheduleView), "ScheduleEventListView");
		Composite bottomRow = new Composite(this, SWT.NONE);
		bottomRow.setLayout(new GridLayout(3, false));
		bottomRow.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		revertButton = addButton(bottomRow, __("Revert"));
		saveButton = addButton(bottomRow, __("Save"));
		startButton = addButton(bottomRow, __("Run Now"));
		// The controller is created after every widget exists.
		controller = new OperationSetInfoController(this);
	}

	private void fitDetailView()
	{
		// Cleared first, so changes made while fitting can schedule another refit; the scroller
		// may already be disposed when the deferred call runs.
		fitPending = false;
		if (!detailScroller.isDisposed())
			detailScroller.setMinHeight(detailView.computeSize(detailScroller.getClientArea().width, SWT.DEFAULT).y);
	}

	private Button addButton(Composite parent, String text)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				buttonPressed(e.widget);
			}
		});
		return button;
	}

	private void buttonPressed(Object button)
	{
		// Buttons are matched by identity; Duplicate and Delete do nothing when no list view sits
		// beside this one.
		if (button == addButton)
			controller.newSetPressed();
		else if (button == predefinedButton)
			SWTMVCFactory.getMVCFactory().showAddPredefinedSelectorDialog();
		else if (button == duplicateButton && getListView() != null)
			getListView().duplicateSelected();
		else if (button == deleteButton && getListView() != null)
		{
			// The flag is up for the whole deletion so the controller can ask deleteButtonPressed
			// during it, and finally lowers it even if the deletion throws.
			deleting = true;
			try
			{
				getListView().deleteSelected();
			}
			finally
			{
				deleting = false;
			}
		}
		else if (button == revertButton)
			controller.revertButtonPressed();
		else if (button == saveButton)
			controller.saveButtonPressed();
		else if (button == startButton)
			controller.startBackupButtonPressed();
	}

	/**
	 * The list of sets shown beside this view, or null.
	 */
	private OperationSetInfoListView getListView()
	{
		// Rescans the parent's children on each call and returns the first list view found.
		for (Control sibling:getParent().getChildren())
		{
			if (sibling instanceof OperationSetInfoListView)
				return (OperationSetInfoListView)sibling;
		}
		return null;
	}

	public OperationSetDetailView getDetailView()
	{
		return detailView;
	}

	public void setModel(OperationSetInfoModel model)
	{
		this.model = model;
		// The detail view gets its model first, then the schedule panel when it implements its
		// interface, and the controller last.
		detailView.setModel(model.getDetailModel());
		if (schedulePanel instanceof ScheduleEventListViewIF)
			((ScheduleEventListViewIF)schedulePanel).setModel(model.getScheduleListModel());
		controller.setModel(model);
	}

	public void setOperationSetAtIndex(int memberNum, OperationSet operationSet, ExecutionPlanStatus[] executionPlanStatus)
	{
		if (getListView() != null)
			getListView().setOperationSetAtIndex(memberNum, operationSet, executionPlanStatus);
	}

	private DialogReturn ask(String title, String message, String defaultButton, String alternateButton, String otherButton)
	{
		// Alert sheets are attached to this view's shell.
		return SWTMVCFactory.getMVCFactory().runWarningAlertSheet(title, message, defaultButton, alternateButton, otherButton, getShell());
	}

	private void tell(String title, String message)
	{
		SWTMVCFactory.getMVCFactory().runInformationalAlertSheet(title, message, __("OK"), null, null, getShell());
	}

	public RunSetDisposition shouldSaveBeforeRunning()
	{
		// Save maps to kSaveSet, Run Without Saving to kRunWithoutSaving, and Cancel or any other
		// return to kAbort.
		switch (ask(__("Save the set?"), __("The set has changes. Save them before running it?"), __("Save"), __("Cancel"), __("Run Without Saving")))
		{
		case kDefault:
			return RunSetDisposition.kSaveSet;
		case kOther:
			return RunSetDisposition.kRunWithoutSaving;
		default:
			return RunSetDisposition.kAbort;
		}
	}

	public boolean showCurrentSetRunningOrQueued()
	{
		return ask(__("Set already running"), __("This set is already running or waiting to run. Run it again after that?"),
				__("Run Again"), __("Cancel"), null) == DialogReturn.kDefault;
	}

	public boolean shouldQueueJob()
	{
		return ask(__("Another set is running"), __("Another set is running. Run this set when it has finished?"),
				__("Queue"), __("Cancel"), null) == DialogReturn.kDefault;
	}

	public PassPhraseReturnCode showPassPhraseEntrySheet()
	{
		PassPhraseEntryView passPhraseView = new PassPhraseEntryView(getShell());
		passPhraseView.setModel(model.getPassPhraseEntryModel());
		// The pass phrase view gets its model from this view's model, so setModel must have run
		// first.
		return passPhraseView.open();
	}

	public void showPasswordDoesntMatchOld()
	{
		tell(__("Wrong pass phrase"), __("The pass phrase does not match the one already used at the destination."));
	}

	public void showDestinationDoesntExistDialog(String destinationDirPath)
	{
		tell(__("No destination"), MessageFormat.format(__("The destination \"{0}\" does not exist."), destinationDirPath));
	}

	public void showDestinationNotDirectoryDialog(String destinationDirPath)
	{
		tell(__("Not a folder"), MessageFormat.format(__("The destination \"{0}\" is not a folder."), destinationDirPath));
	}

	public boolean showDestinationNotEmptyDialog()
	{
		return ask(__("Destination not empty"), __("The destination folder already holds other files. Use it anyway?"),
				__("Use It"), __("Cancel"), null) == DialogReturn.kDefault;
	}

	public void enableSaveButton(boolean enabled)
	{
		saveButton.setEnabled(enabled);
	}

	public void enableRevertButton(boolean enabled)
	{
		revertButton.setEnabled(enabled);
	}

	public SwitchSetDisposition showShouldSaveDialog(boolean isSavable)
	{
		// An unsavable set offers only Discard or Cancel; otherwise Save, Discard and Cancel map
		// to their dispositions, with anything else treated as cancel.
		if (!isSavable)
		{
			return ask(__("Discard changes?"), __("The set is not complete and can't be saved. Discard your changes?"),
					__("Discard"), __("Cancel"), null) == DialogReturn.kDefault ? SwitchSetDisposition.kDiscard : SwitchSetDisposition.kCancel;
		}
		switch (ask(__("Save the set?"), __("The set has changes. Save them?"), __("Save"), __("Cancel"), __("Discard")))
		{
		case kDefault:
			return SwitchSetDisposition.kSave;
		case kOther:
			return SwitchSetDisposition.kDiscard;
		default:
			return SwitchSetDisposition.kCancel;
		}
	}

	public boolean isVisible(int index)
	{
		return getListView() != null && getListView().isRowVisible(index);
	}

	public void scrollInfoListTo(int index)
	{
		if (getListView() != null)
			getListView().scrollTo(index);
	}

	public OperationSetDetailViewIF.UIBackupType getBackupType()
	{
		return detailView.getBackupType();
	}

	public boolean showCheckDeleteSetDialog(String name)
	{
		return ask(__("Delete set?"), MessageFormat.format(__("Delete the set \"{0}\"?"), name), __("Delete"), __("Cancel"), null) == DialogReturn.kDefault;
	}

	public boolean showDiscardUnnamedSetDialog()
	{
		return ask(__("Discard set?"), __("The new set has no name. Discard it?"), __("Discard"), __("Cancel"), null) == DialogReturn.kDefault;
	}

	public void showOperationSetDetailScreen(OperationSetDetailViewIF.DetailView curDetailView)
	{
		detailView.showOperationSetDetailScreen(curDetailView);
	}

	public boolean getDoCompleteScan()
	{
		return detailView.getDoCompleteScan();
	}

	public void setListDetailLevel(OperationSetInfoListDetailLevel listDetailLevel)
	{
		// The combo index is the level number, and the sibling list's column widths follow.
		detailLevelCombo.select(listDetailLevel.getLevelNum());
		if (getListView() != null)
			getListView().setListDetailLevel(listDetailLevel);
	}

	public OperationSetInfoListDetailLevel getListDetailLevel()
	{
		// A combo with nothing selected returns -1, which is clamped to the first level.
		return OperationSetInfoListDetailLevel.operationSetInfoListDetailLevelForIndex(Math.max(0, detailLevelCombo.getSelectionIndex()));
	}

	public void enableDeleteButton(boolean enabled)
	{
		deleteButton.setEnabled(enabled);
	}

	public void enableDuplicateButton(boolean enabled)
	{
		duplicateButton.setEnabled(enabled);
	}

	public void enableAddButton(boolean enabled)
	{
		addButton.setEnabled(enabled);
	}

	public void showWelcomeScreen(boolean showWelcomeScreen)
	{
		welcomeLabel.setVisible(showWelcomeScreen);
		((GridData)welcomeLabel.getLayoutData()).exclude = !showWelcomeScreen;
		detailScroller.setVisible(!showWelcomeScreen);
		((GridData)detailScroller.getLayoutData()).exclude = showWelcomeScreen;
		layout(true);
	}

	public boolean getCreateNewBaseLine()
	{
		return detailView.getCreateNewBaseLine();
	}

	public void showCreateNewBaseLine(boolean visible)
	{
		detailView.showCreateNewBaseLineButton(visible);
	}

	public void enableStartButton(boolean enabled)
	{
		startButton.setEnabled(enabled);
	}

	public boolean getAddEnabled()
	{
		return addButton.getEnabled();
	}

	public boolean deleteButtonPressed()
	{
		// True only while the Delete button's deleteSelected call is running.
		return deleting;
	}

	public Shell getViewShell()
	{
		return getShell();
	}
}
