/*
 * Shows one source entry as a path or file-list name beside a Remove button. Remove and
 * addSelected pass the row's panelNum to the AddRemoveEditTarget set through setTarget, and
 * nothing happens while no target is set. The owner keeps panelNum in step with the row's position
 * through setPanelNum.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.AddRemoveEditTarget;
import com.qualatia.indelible.client.indelible3ui.SingleDirectoryVolumeSelectorIF;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * One source row: the file, volume or file list shown, and a remove button that goes to the target.
 */
public class SingleDirectoryVolumeSelector extends Composite implements SingleDirectoryVolumeSelectorIF
{
	private Label pathLabel;
	private Button clearButton;
	private AddRemoveEditTarget target;
	private ClientFile file;
	private int panelNum;

	public SingleDirectoryVolumeSelector(Composite parent)
	{
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		// No vertical margin, so stacked rows sit close together.
		layout.marginHeight = 0;
		setLayout(layout);
		pathLabel = new Label(this, SWT.NONE);
		GridData pathData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		pathData.widthHint = 200;	// Long paths don't widen the window
		pathLabel.setLayoutData(pathData);
		clearButton = new Button(this, SWT.PUSH);
		clearButton.setText(__("Remove"));
		clearButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				removeSelected();
			}
		});
	}

	public void setTarget(AddRemoveEditTarget target)
	{
		this.target = target;
	}

	public void addSelected()
	{
		// Ignored until setTarget is called; the index sent is whatever setPanelNum last stored,
		// which is 0 by default.
		if (target != null)
			target.addSelected(panelNum);
	}

	public void removeSelected()
	{
		if (target != null)
			target.removeSelected(panelNum);
	}

	public void setFile(ClientFile file)
	{
		this.file = file;
		pathLabel.setText(file == null ? "" : file.getAbsolutePath());
	}

	public void setFileList(FileList fileList)
	{
		// A file-list row has no single file, so getFile returns null after this call.
		file = null;
		pathLabel.setText(fileList == null ? "" : fileList.getName());
	}

	public ClientFile getFile()
	{
		return file;
	}

	public void setPanelNum(int inPanelNum)
	{
		panelNum = inPanelNum;
	}

	public int getPanelNum()
	{
		return panelNum;
	}

	public void showClearButton(boolean show)
	{
		// Uses plain setVisible without excluding the button from the grid, so a hidden Remove
		// button still keeps its space and the rows stay aligned.
		clearButton.setVisible(show);
	}
}
