/*
 * Browses a destination's restore items in a check-box tree, with a combo for choosing a version
 * and buttons for Restore and Change Pass Phrase. Rows are loaded lazily: setRoot fills the first
 * level, and each directory row gets a placeholder child with no data that expandItem swaps for
 * its real children. Each loaded row's data is a TreeNode, and its check state is redrawn from the
 * model's rule matches by reloadCheckBoxes. Checking a row goes to the controller, and setSelected
 * changes the model's include and exclude rules. getExpandedPaths and expand() use the same tree
 * paths, so the open state of the tree can be read back and re-applied.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.indelible3ui.DestinationDetailModel;
import com.qualatia.indelible.client.indelible3ui.DestinationExplorerController;
import com.qualatia.indelible.client.indelible3ui.DestinationExplorerViewIF;
import com.qualatia.indelible.client.indelible3ui.FileFolderSelectorItemIF;
import com.qualatia.indelible.client.indelible3ui.RestoreItemInfo;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.rules.RuleMatch;

/**
 * Browses a destination: its sources, versions and files, with check boxes choosing what to restore.
 */
public class DestinationExplorerView extends Composite implements DestinationExplorerViewIF
{
	/**
	 * A tree row: the restore item it shows and its path in the tree ("/" + the names listed from the root down).
	 */
	class TreeNode implements FileFolderSelectorItemIF
	{
		final RestoreItemInfo info;
		final FilePath treePath;

		TreeNode(RestoreItemInfo info, FilePath treePath)
		{
			this.info = info;
			this.treePath = treePath;
		}

		/**
		 * Turns the item's inclusion in the restore on or off in the model. A failure is only
		 * logged, so the rules may not change.
		 */
		public void setSelected(boolean selected)
		{
			try
			{
				model.includeExclude(info.getSource(), info.getPath(), selected);
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
	}

	private Label destinationLabel, loadVolumeLabel, fileLabel;
	private Combo versionCombo;
	private Tree tree;
	private Button actionButton, changePasswordButton;
	/**
	 * Parallel to the version combo, one entry per row. It starts empty so that getSelectedVersion
	 * returns null before any dates are set.
	 */
	private VersionInfo [] versions = new VersionInfo[0];
	private RestoreItemInfo root;
	private DestinationDetailModel model;
	private DestinationExplorerController controller;
	/**
	 * Package-private hooks that the enclosing detail view assigns. The change-password button
	 * does nothing while its hook is unset.
	 */
	Runnable actionListener, changePasswordListener;

	public DestinationExplorerView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		destinationLabel = new Label(this, SWT.NONE);
		destinationLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		versionCombo = new Combo(this, SWT.READ_ONLY);
		versionCombo.setLayoutData(new GridData());
		versionCombo.addListener(SWT.Selection, e -> controller.versionSelected());
		loadVolumeLabel = new Label(this, SWT.WRAP);
		loadVolumeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		tree = new Tree(this, SWT.CHECK | SWT.SINGLE | SWT.BORDER);
		GridData treeData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		treeData.heightHint = 200;
		tree.setLayoutData(treeData);
		tree.addListener(SWT.Expand, e -> expandItem((TreeItem)e.item));
		// A Selection event whose detail is CHECK means a check box was toggled and is reported
		// with the row's new state. Any other Selection event is a row selection.
		tree.addListener(SWT.Selection, e -> {
			if (e.detail == SWT.CHECK)
				controller.itemChecked((TreeNode)e.item.getData(), ((TreeItem)e.item).getChecked());
			else
				controller.treeSelected();
		});
		fileLabel = new Label(this, SWT.NONE);
		fileLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		changePasswordButton = new Button(this, SWT.PUSH);
		changePasswordButton.setText(__("Change Pass Phrase..."));
		changePasswordButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		changePasswordButton.addListener(SWT.Selection, e -> {
			if (changePasswordListener != null)
				changePasswordListener.run();
		});
		actionButton = new Button(this, SWT.PUSH);
		actionButton.setText(__("Restore..."));
		actionButton.addListener(SWT.Selection, e -> controller.actionButtonPressed());
		controller = new DestinationExplorerController(this);
	}

	private static void show(Control control, boolean show)
	{
		control.setVisible(show);
		((GridData)control.getLayoutData()).exclude = !show;
		control.getParent().layout(true);
	}

	public void setModel(DestinationDetailModel model)
	{
		this.model = model;
		controller.setModel(model);
	}

	/**
	 * Clears the tree, root and versions without telling the model, so the check rules are left as
	 * they are.
	 */
	public void reset()
	{
		tree.removeAll();
		root = null;
		versionCombo.removeAll();
		versions = new VersionInfo[0];
	}

	public void setDestination(BackupDest backupDest)
	{
		destinationLabel.setText(backupDest == null ? "" : backupDest.getName());
	}

	public void updateDestination() throws RemoteException, IOException
	{
		controller.updateDestination();
	}

	public void setSelectedFile(FilePath absolutePath, ClientFileMetaData metaData)
	{
		fileLabel.setText(CompareResultsPanel.describe(absolutePath, metaData));
	}

	public RestoreItemInfo getSelectedItem()
	{
		TreeItem [] selected = tree.getSelection();
		// Returns null when no row is selected. Otherwise it unwraps the TreeNode stored as the
		// selected row's data.
		return selected.length == 0 ? null : ((TreeNode)selected[0].getData()).info;
	}

	/**
	 * A null list is treated as empty. Dates are shown in the default locale format, with combo
	 * index i matching versions[i].
	 */
	public void setVersionDates(VersionInfo[] allVersions)
	{
		versions = allVersions == null ? new VersionInfo[0] : allVersions;
		versionCombo.removeAll();
		for (VersionInfo curVersion:versions)
			versionCombo.add(DateFormat.getDateTimeInstance().format(curVersion.getVersionDate()));
		layout(true);	// Wide enough for the dates just added
	}

	public void setSelectedVersionIndex(int selectedVersionIndex)
	{
		versionCombo.select(selectedVersionIndex);
	}

	public int getSelectedVersionIndex()
	{
		return versionCombo.getSelectionIndex();
	}

	public Date getSelectedVersion()
	{
		int index = versionCombo.getSelectionIndex();
		// The bounds check maps "nothing selected" (index -1) or a stale index to null.
		return index >= 0 && index < versions.length ? versions[index].getVersionDate() : null;
	}

	public void showVersionList(boolean b)
	{
		show(versionCombo, b);
	}

	public void showFileTree(boolean b)
	{
		show(tree, b);
	}

	public void reloadCheckBoxes()
	{
		if (model != null)
			reloadCheckBoxes(tree.getItems());
	}

	/**
	 * Sets each loaded row's check from the model's rule match: kNoMatch clears it, kPartialMatch
	 * checks and grays it, and any other match checks it fully. Placeholders are skipped. Children
	 * are visited even when their parent is collapsed, and an error on one row does not stop the
	 * rest.
	 */
	private void reloadCheckBoxes(TreeItem [] items)
	{
		for (TreeItem item:items)
		{
			TreeNode node = (TreeNode)item.getData();
			if (node == null)
				continue;
			try
			{
				RuleMatch match = model.matchesRule(node.info.getSource(), node.info.getPath());
				item.setChecked(match != RuleMatch.kNoMatch);
				item.setGrayed(match == RuleMatch.kPartialMatch);
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			reloadCheckBoxes(item.getItems());
		}
	}

	public RestoreItemInfo getRoot()
	{
		return root;
	}

	/**
	 * Replaces the whole tree with the first level under root, or leaves it empty for null. It
	 * then redraws the checks, because the new rows start unchecked.
	 */
	public void setRoot(RestoreItemInfo root) throws RemoteException, IOException
	{
		this.root = root;
		tree.removeAll();
		if (root != null)
			fill(tree, root, FilePath.getFilePath("/"));
		reloadCheckBoxes();
	}

	/**
	 * Adds a row for each child name whose info the parent can supply, and skips names with no
	 * info. Each new row's tree path extends the parent's path by the name, so paths from the top
	 * are "/" plus the names. Directories get a placeholder child so they show an expand arrow
	 * before loading.
	 */
	private void fill(Widget parent, RestoreItemInfo parentInfo, FilePath parentTreePath) throws IOException
	{
		for (String name:parentInfo.list())
		{
			RestoreItemInfo childInfo = parentInfo.getChild(name);
			if (childInfo == null)
				continue;
			TreeItem item = parent instanceof Tree ? new TreeItem((Tree)parent, SWT.NONE) : new TreeItem((TreeItem)parent, SWT.NONE);
			item.setText(name);
			item.setData(new TreeNode(childInfo, parentTreePath.getChild(name)));
			if (childInfo.isDirectory())
				new TreeItem(item, SWT.NONE);
		}
	}

	/**
	 * Loads children only once, while the placeholder is the only child. The new rows get their
	 * checks redrawn right away because they start unchecked. If listing fails, the error is
	 * logged and the row is left with whatever children were added.
	 */
	private void expandItem(TreeItem item)
	{
		TreeItem [] children = item.getItems();
		if (children.length == 1 && children[0].getData() == null)
		{
			children[0].dispose();
			TreeNode node = (TreeNode)item.getData();
			try
			{
				fill(item, node.info, node.treePath);
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			reloadCheckBoxes(item.getItems());
		}
	}

	public void setActionButtonText(String string)
	{
		actionButton.setText(string);
		layout(true);
	}

	public void setChangePasswordButtonText(String string)
	{
		changePasswordButton.setText(string);
		layout(true);
	}

	public void fireSelectionEvent()
	{
		if (actionListener != null)
			actionListener.run();
	}

	public void enableActionButton(boolean b)
	{
		actionButton.setEnabled(b);
	}

	public void enableChangePasswordButton(boolean b)
	{
		changePasswordButton.setEnabled(b);
	}

	public void showLoadVolumeLabel(boolean b)
	{
		show(loadVolumeLabel, b);
	}

	public void setLoadVolumeLabelText(String loadInfo)
	{
		loadVolumeLabel.setText(loadInfo);
		layout(true);
	}

	/**
	 * Collects rows that are expanded and whose ancestors are all expanded too, since the search
	 * does not descend into collapsed rows. The results are tree paths that expand() can walk
	 * again.
	 */
	public FilePath [] getExpandedPaths()
	{
		ArrayList<FilePath> expanded = new ArrayList<FilePath>();
		collectExpanded(tree.getItems(), expanded);
		return expanded.toArray(new FilePath[expanded.size()]);
	}

	private void collectExpanded(TreeItem [] items, ArrayList<FilePath> expanded)
	{
		for (TreeItem item:items)
		{
			if (item.getExpanded() && item.getData() != null)
			{
				expanded.add(((TreeNode)item.getData()).treePath);
				collectExpanded(item.getItems(), expanded);
			}
		}
	}

	/**
	 * Walks the path component by component and matches each one to a row's text. Absolute paths
	 * start at component 1, after the root. Every ancestor is loaded and opened, and the last row
	 * is opened only when expand is true. The final setExpanded applies the requested state to
	 * that row. For example, "/a/b" with false opens a and closes b. If a component has no
	 * matching row, the method returns without doing anything more, and if two rows share a name,
	 * the later one is used.
	 */
	public void expand(FilePath path, boolean expand)
	{
		TreeItem [] items = tree.getItems();
		TreeItem found = null;
		for (int curComponent = path.isAbsolute() ? 1 : 0; curComponent < path.getNumComponents(); curComponent++)
		{
			found = null;
			for (TreeItem item:items)
				if (item.getText().equals(path.getComponent(curComponent)))
					found = item;
			if (found == null)
				return;
			if (curComponent < path.getNumComponents() - 1 || expand)
			{
				expandItem(found);
				found.setExpanded(true);
			}
			items = found.getItems();
		}
		if (found != null)
			found.setExpanded(expand);
	}
}
