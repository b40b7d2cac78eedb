package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.IndelibleVolumeSelectorController;
import com.qualatia.indelible.client.indelible3ui.IndelibleVolumeSelectorModel;
import com.qualatia.indelible.client.indelible3ui.IndelibleVolumeSelectorViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Picks a volume on the backup servers, or creates one.
 */
public class IndelibleVolumeSelectorView implements IndelibleVolumeSelectorViewIF
{
	private IndelibleVolumeSelectorController controller;
	private Shell shell;
	private List volumeList;
	private Button selectButton;
	private boolean selected;

	public IndelibleVolumeSelectorView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(__("Select Volume"));
		shell.setLayout(new GridLayout(1, false));
		volumeList = new List(shell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.widthHint = 320;
		listData.heightHint = 180;
		volumeList.setLayoutData(listData);
		volumeList.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				controller.volumeSelected();
			}
		});
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(3, false));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button createButton = new Button(buttons, SWT.PUSH);
		createButton.setText(__("New Volume..."));
		createButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		createButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				controller.createButtonPressed();
			}
		});
		Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(__("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				controller.cancelButtonPressed();
			}
		});
		selectButton = new Button(buttons, SWT.PUSH);
		selectButton.setText(__("Select"));
		selectButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				selected = true;
				controller.selectedButtonPressed();
			}
		});
		controller = new IndelibleVolumeSelectorController(this);
	}

	public void setModel(IndelibleVolumeSelectorModel model)
	{
		controller.setModel(model);
	}

	/**
	 * Runs the dialog; true if the user pressed Select.
	 */
	public boolean open()
	{
		shell.pack();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return selected;
	}

	public void setVolumeNames(String[] volumeNames)
	{
		volumeList.setItems(volumeNames);
	}

	public void setSelectedIndex(int selectedIndex)
	{
		if (selectedIndex >= 0)
			volumeList.setSelection(selectedIndex);
		else
			volumeList.deselectAll();
	}

	public void enableSelectButton(boolean enabled)
	{
		selectButton.setEnabled(enabled);
	}

	public void dismiss()
	{
		shell.dispose();
	}

	public int getSelectedIndex()
	{
		return volumeList.getSelectionIndex();
	}

	public String getNewVolumeName(String defaultName)
	{
		return NameEntryDialog.askForName(shell, __("New Volume"), __("Name of the new volume:"), defaultName);
	}
}
