/*
 * Lists the folders, volumes and file lists a backup set draws from, one
 * SingleDirectoryVolumeSelector row per item inside a bordered area, with an add button below. Row
 * and button actions go to a MultipleDVSelectorController. The controller pushes the full item
 * list back through setDisplayList and toggles adding and removing through enableAdd and
 * enableRemove.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.AddRemoveEditTarget;
import com.qualatia.indelible.client.indelible3ui.MultipleDVSelectorController;
import com.qualatia.indelible.client.indelible3ui.MultipleDVSelectorModel;
import com.qualatia.indelible.client.indelible3ui.MultipleDVSelectorViewIF;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.Volume;

import java.beans.PropertyVetoException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The sources of a backup set: one SingleDirectoryVolumeSelector row per item and an add button.
 */
public class MultipleDVSelectorView extends Composite implements MultipleDVSelectorViewIF
{
	private MultipleDVSelectorController controller;
	private Composite rowsComposite;
	private ArrayList<SingleDirectoryVolumeSelector> rows = new ArrayList<SingleDirectoryVolumeSelector>();
	private Button addButton;
	/**
	 * Remembered so that rows built later by setDisplayList start with the current clear-button
	 * state.
	 */
	private boolean removeEnabled = true;
	/**
	 * Shared by every row. A row's panel number is its index, so a remove press names the item to
	 * drop, while add ignores the number.
	 */
	private AddRemoveEditTarget rowTarget = new AddRemoveEditTarget()
	{
		public void addSelected(int panelNum)
		{
			controller.addSelected();
		}

		public void removeSelected(int panelNum)
		{
			controller.removeRow(panelNum);
		}

		public void editSelected(int panelNum)
		{
		}
	};

	public MultipleDVSelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		rowsComposite = new Composite(this, SWT.BORDER);
		rowsComposite.setLayout(new GridLayout(1, false));
		rowsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The lambda reads controller only when clicked, so the controller can be created after
		// the button.
		addButton = SWTWidgets.button(this, __("Add Folder or Volume..."), () -> controller.addSelected());
		controller = new MultipleDVSelectorController(this);
	}

	public Object chooseDirectoryOrFile()
	{
		return SWTWidgets.chooseDirectory(getShell(), __("Choose a folder or volume to back up"));
	}

	public void setModel(MultipleDVSelectorModel model)
	{
		controller.setModel(model);
	}

	public void enableAdd(boolean add)
	{
		addButton.setEnabled(add);
		// The controller only ever switches remove off together with add, so remove follows add back on
		if (add)
			enableRemove(true);
	}

	public void enableRemove(boolean remove)
	{
		removeEnabled = remove;
		for (SingleDirectoryVolumeSelector curRow:rows)
			curRow.showClearButton(remove);
	}

	public void setDisplayList(Object[] objects)
	{
		// Old rows are disposed and all rows are rebuilt on each call, with panel numbers 0..n-1
		// matching positions in objects.
		for (SingleDirectoryVolumeSelector curRow:rows)
			curRow.dispose();
		rows.clear();
		for (int curItemNum = 0; curItemNum < objects.length; curItemNum++)
		{
			SingleDirectoryVolumeSelector row = new SingleDirectoryVolumeSelector(rowsComposite);
			row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			row.setPanelNum(curItemNum);
			row.setTarget(rowTarget);
			row.showClearButton(removeEnabled);
			Object curItem = objects[curItemNum];
			// A Volume is shown by its root, and a ClientFile or FileList is set directly; any
			// other object leaves the row empty.
			if (curItem instanceof Volume)
				row.setFile(((Volume)curItem).getRoot());
			else if (curItem instanceof ClientFile)
				row.setFile((ClientFile)curItem);
			else if (curItem instanceof FileList)
				row.setFileList((FileList)curItem);
			rows.add(row);
		}
		layout(true, true);
	}

	public void showBadFileDialog(String message)
	{
		// Only an OK button is offered, and a null message shows as empty text.
		SWTMVCFactory.getMVCFactory().runWarningAlertSheet(__("Cannot add this item"), message == null ? "" : message, __("OK"), null, getShell());
	}

	public void setFile(int panelNum, ClientFile file) throws PropertyVetoException
	{
		// Panel numbers at or past the current row count are ignored.
		if (panelNum < rows.size())
			rows.get(panelNum).setFile(file);
	}

	public void setFileList(int panelNum, FileList fileList) throws PropertyVetoException
	{
		if (panelNum < rows.size())
			rows.get(panelNum).setFileList(fileList);
	}
}
