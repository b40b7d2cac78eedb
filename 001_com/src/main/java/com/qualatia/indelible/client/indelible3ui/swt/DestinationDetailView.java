/*
 * Shows the selected destination's name, its used and free space or media set, a file explorer for
 * restoring, and a manage view below them. The controller pushes values in through the setters and
 * receives the Compare, Restore and pass-phrase actions. The explorer's Restore and pass-phrase
 * actions reach the controller through listener fields set here. The space totals are kept in
 * fields so that each setter can rebuild the full space line on its own.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import com.qualatia.indelible.client.indelible3ui.DestinationDetailController;
import com.qualatia.indelible.client.indelible3ui.DestinationDetailModel;
import com.qualatia.indelible.client.indelible3ui.DestinationDetailViewIF;
import com.qualatia.indelible.client.indelible3ui.PassPhraseChangeModel;
import com.qualatia.indelible.client.indelible3ui.PassPhraseChangeViewIF;
import com.qualatia.indelible.server.BackupDest;

/**
 * Details of the selected destination: its space or media set, its file explorer, and the restore, compare and
 * pass phrase actions; below them the manage view.
 */
public class DestinationDetailView extends Composite implements DestinationDetailViewIF
{
	private Label nameLabel, spaceLabel, mediaSetLabel;
	private ProgressBar usedBar;
	private Composite spacePanel;
	private Button compareButton;
	private DestinationExplorerView explorerView;
	private DestinationManageView manageView;
	/**
	 * These are byte counts, kept so that any one setter can redraw the whole "used, free of
	 * total" line.
	 */
	private long totalSpace, usedSpace, freeSpace;
	private DestinationDetailController controller;

	public DestinationDetailView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		nameLabel = new Label(this, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		compareButton = new Button(this, SWT.PUSH);
		compareButton.setText(__("Compare..."));
		compareButton.addListener(SWT.Selection, e -> controller.compareToButtonPressed());
		spacePanel = new Composite(this, SWT.NONE);
		spacePanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		spacePanel.setLayout(new GridLayout(2, false));
		usedBar = new ProgressBar(spacePanel, SWT.HORIZONTAL);
		spaceLabel = new Label(spacePanel, SWT.NONE);
		spaceLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mediaSetLabel = new Label(this, SWT.NONE);
		mediaSetLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		explorerView = new DestinationExplorerView(this);
		explorerView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// The explorer's action and pass-phrase buttons are routed to this view's controller
		// through the explorer's listener fields.
		explorerView.actionListener = () -> controller.restoreButtonPressed();
		explorerView.changePasswordListener = () -> controller.changePasswordButtonPressed();
		manageView = new DestinationManageView(this);
		manageView.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		controller = new DestinationDetailController(this);
	}

	/**
	 * Runs the change pass phrase dialog for the detail and manage views.
	 */
	static PassPhraseChangeViewIF.PassPhraseChangeReturnCode runChangePasswordDialog(Shell parent, PassPhraseChangeModel passPhraseChangeModel)
	{
		PassPhraseChangeView changeView = new PassPhraseChangeView(parent);
		changeView.setModel(passPhraseChangeModel);
		return changeView.open();
	}

	/**
	 * Hides a control and also excludes it from the grid, so it leaves no empty gap. The cast
	 * needs the control's layout data to be a GridData, which every control passed here sets in
	 * the constructor.
	 */
	private static void show(Control control, boolean show)
	{
		control.setVisible(show);
		((GridData)control.getLayoutData()).exclude = !show;
		control.getParent().layout(true);
	}

	public void setModel(DestinationDetailModel model)
	{
		explorerView.setModel(model);
		manageView.setModel(model.getDestinationManageModel());
		controller.setModel(model);
	}

	public void reset()
	{
		explorerView.reset();
	}

	/**
	 * A null destination clears the name and disables Compare, since there is nothing to compare.
	 */
	public void setDestination(BackupDest dest)
	{
		nameLabel.setText(dest == null ? "" : dest.getName());
		compareButton.setEnabled(dest != null);
	}

	public void showFreeSpace(boolean showFreeSpace)
	{
		show(spacePanel, showFreeSpace);
	}

	private void updateSpaceText()
	{
		// Divides bytes by 1024 × 1024 using integer division, so the values are rounded down. For
		// example, 1,572,864 bytes shows as 1 MB. Re-layout widens the label when the numbers grow
		// longer.
		spaceLabel.setText(MessageFormat.format(__("{0} MB used, {1} MB free of {2} MB"), usedSpace / (1024 * 1024), freeSpace / (1024 * 1024), totalSpace / (1024 * 1024)));
		spacePanel.layout(true);
	}

	public void setTotalSpace(long totalSpace)
	{
		this.totalSpace = totalSpace;
		updateSpaceText();
	}

	public void setUsedSpace(long usedSpace)
	{
		this.usedSpace = usedSpace;
		updateSpaceText();
	}

	public void setFreeSpace(long freeSpace)
	{
		this.freeSpace = freeSpace;
		updateSpaceText();
	}

	/**
	 * pctFreeSpace is used as a fraction of 1 that is subtracted from 1 to get the used part. For
	 * example, 0.25 free on a bar whose maximum is 100 fills it to 75.
	 */
	public void setFreeSpacePercentage(double pctFreeSpace)
	{
		usedBar.setSelection((int)Math.round((1.0 - pctFreeSpace) * usedBar.getMaximum()));
	}

	public PassPhraseChangeViewIF.PassPhraseChangeReturnCode showChangePasswordDialog(PassPhraseChangeModel passPhraseChangeModel)
	{
		return runChangePasswordDialog(getShell(), passPhraseChangeModel);
	}

	public void showPasswordChangeFailed()
	{
		SWTMVCFactory.getMVCFactory().runErrorAlert(__("Change Pass Phrase"), __("The pass phrase could not be changed."));
	}

	public void enableChangePasswordButton(boolean enabled)
	{
		explorerView.enableChangePasswordButton(enabled);
	}

	public void showMediaSetInfo(boolean showMediaSetInfo)
	{
		show(mediaSetLabel, showMediaSetInfo);
	}

	/**
	 * The name is also stored in the label's data so that setMediaSetNumVolumes can rebuild the
	 * text with it. That method therefore relies on this one having been called first.
	 */
	public void setMediaSetName(String name)
	{
		mediaSetLabel.setData(name);
		mediaSetLabel.setText(MessageFormat.format(__("Media set: {0}"), name));
	}

	public void setMediaSetNumVolumes(int numVolumes)
	{
		mediaSetLabel.setText(MessageFormat.format(__("Media set: {0}, {1} volumes"), mediaSetLabel.getData(), numVolumes));
	}

	public void reloadCheckBoxes()
	{
		explorerView.reloadCheckBoxes();
	}
}
