/*
 * Builds the destinations screen as a two-column grid. The left panel holds the destination list
 * and + / - buttons. On the right, only one of a welcome label and a DestinationDetailView is
 * visible at a time. A DestinationsController, created with a RemoveDestinationsView on the same
 * shell, receives the button presses and is handed the delete button. setModel passes each
 * sub-model to its child view before the controller gets the whole model.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;

import com.qualatia.indelible.client.indelible3ui.DestinationsController;
import com.qualatia.indelible.client.indelible3ui.DestinationsModel;
import com.qualatia.indelible.client.indelible3ui.DestinationsViewIF;
import com.qualatia.indelible.client.indelible3ui.swt.widgets.ImageButton;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;

/**
 * The destinations screen: the list with add and delete buttons, and the selected destination's details (or a
 * welcome text while none is selected).
 */
public class DestinationsView extends Composite implements DestinationsViewIF
{
	private DestinationListView listView;
	private DestinationDetailView detailView;
	private Label welcomeLabel;
	private DestinationsController controller;

	public DestinationsView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		Composite listPanel = new Composite(this, SWT.NONE);
		listPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		listPanel.setLayout(new GridLayout(2, false));
		listView = new DestinationListView(listPanel);
		// The list spans both columns above the two buttons, with a preferred width of 300 pixels.
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		listData.widthHint = 300;
		listView.setLayoutData(listData);
		ImageButton addButton = new ImageButton(listPanel, SWT.NONE);
		addButton.setText("+");
		// The add and delete listeners dereference the controller only when pressed, after the
		// constructor has assigned it.
		addButton.addListener(SWT.Selection, e -> controller.addButtonSelected());
		ImageButton deleteButton = new ImageButton(listPanel, SWT.NONE);
		deleteButton.setText("-");
		deleteButton.addListener(SWT.Selection, e -> controller.deleteButtonSelected());
		welcomeLabel = new Label(this, SWT.WRAP);
		welcomeLabel.setText(__("Select a destination to see its backups and restore from it, or press + to add a folder as a destination."));
		welcomeLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		detailView = new DestinationDetailView(this);
		detailView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		controller = new DestinationsController(this, new RemoveDestinationsView(getShell()));
		controller.setDeleteButton(deleteButton);
		// The screen starts with the welcome text shown and the detail view excluded from layout.
		showWelcomeView(true);
	}

	/**
	 * The control's layout data must be a GridData, as set in the constructor for both callers, or
	 * the cast fails.
	 */
	private static void show(Control control, boolean show)
	{
		control.setVisible(show);
		((GridData)control.getLayoutData()).exclude = !show;
	}

	public void setModel(DestinationsModel model)
	{
		listView.setModel(model.getDestinationListModel());
		detailView.setModel(model.getDestinationDetailModel());
		controller.setModel(model);
	}

	public ClientFile chooseDirectory()
	{
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setText(__("Choose a folder for backups"));
		// A null path means the user cancelled, and null is returned.
		String path = dialog.open();
		if (path == null)
			return null;
		try
		{
			// An IOException is logged and shown as an alert, so the caller gets null both for a
			// cancel and for a failure.
			return SystemInfo.getSystemInfo().getClientFileForPath(path);
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			showBadFileDialog(e.getMessage());
			return null;
		}
	}

	public void showBadFileDialog(String error)
	{
		// A null error message is shown as empty text.
		SWTMVCFactory.getMVCFactory().runErrorAlert(__("Could Not Add Destination"), error == null ? "" : error);
	}

	public void showWelcomeView(boolean show)
	{
		show(welcomeLabel, show);
		show(detailView, !show);
		// Welcome and detail are always set to opposite visibility; layout(true, true) then lays
		// out every descendant with caches flushed.
		layout(true, true);
	}

	public void reloadCheckBoxes()
	{
		detailView.reloadCheckBoxes();
	}

	public void reset()
	{
		detailView.reset();
	}
}
