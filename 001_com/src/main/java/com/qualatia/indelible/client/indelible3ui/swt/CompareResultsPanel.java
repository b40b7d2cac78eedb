/*
 * Shows compare results as a lazily loaded tree with one row per compared path, and below it the
 * source, backup and status of the selected row. Each row holds its FilePath as item data. A
 * directory row gets one empty placeholder child so it can be expanded, and expanding replaces
 * that placeholder with the real children from the model. update() rebuilds either the whole tree
 * or one refreshed subtree. Selection events go to the controller, which reads getSelectedPath()
 * and pushes text back through the setters. setModel must come before update does anything,
 * because update returns early while the model is null.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import java.text.DateFormat;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import com.qualatia.indelible.client.indelible3ui.CompareResultsController;
import com.qualatia.indelible.client.indelible3ui.CompareResultsModel;
import com.qualatia.indelible.client.indelible3ui.CompareResultsPanelIF;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;

/**
 * Compare results: a tree of the compared items with each one's state, and the source and backup details of the
 * selected item.
 */
public class CompareResultsPanel extends Composite implements CompareResultsPanelIF
{
	private Tree tree;
	private Label primaryLabel, secondaryLabel, statusLabel;
	private CompareResultsModel model;
	private CompareResultsController controller;

	/**
	 * The layout has two columns: the tree spans both, and each labelRow fills one row with a
	 * title and a value label. The controller is created last, but the listeners only read it when
	 * an event fires, so it already exists by then.
	 */
	public CompareResultsPanel(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		tree = new Tree(this, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		GridData treeData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		treeData.heightHint = 250;
		treeData.widthHint = 500;
		tree.setLayoutData(treeData);
		new TreeColumn(tree, SWT.LEFT).setText(__("Name"));
		new TreeColumn(tree, SWT.LEFT).setText(__("Status"));
		tree.getColumn(0).setWidth(300);
		tree.getColumn(1).setWidth(200);
		tree.addListener(SWT.Expand, e -> expand((TreeItem)e.item));
		tree.addListener(SWT.Selection, e -> controller.treeSelected());
		primaryLabel = labelRow(__("Source:"));
		secondaryLabel = labelRow(__("Backup:"));
		statusLabel = labelRow(__("Status:"));
		controller = new CompareResultsController(this);
	}

	/**
	 * Adds a title label in the left column and returns a value label that stretches across the
	 * right column, so long paths get the spare width.
	 */
	private Label labelRow(String title)
	{
		new Label(this, SWT.NONE).setText(title);
		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return label;
	}

	public void setModel(CompareResultsModel model)
	{
		this.model = model;
		controller.setModel(model);
	}

	/**
	 * Refreshes the subtree under homeFilePath when that path already has a row, by disposing its
	 * children and listing them again. For the root, or for a path that has no row yet, it clears
	 * everything and fills from "/". For example, update("/a/b") only touches /a/b's row if /a was
	 * expanded earlier; otherwise the whole tree is rebuilt. Calls after disposal are ignored.
	 */
	public void update(FilePath homeFilePath)
	{
		if (model == null || isDisposed())
			return;
		TreeItem homeItem = homeFilePath.isRoot() ? null : findItem(tree.getItems(), homeFilePath);
		if (homeItem == null)
		{
			tree.removeAll();
			fill(tree, FilePath.getFilePath("/"));
		}
		else
		{
			// Disposing the placeholder here as well keeps the later fill from leaving a stale
			// empty child that expand() would mistake for an unloaded row.
			for (TreeItem child:homeItem.getItems())
				child.dispose();
			fill(homeItem, homeFilePath);
		}
	}

	/**
	 * Depth-first search that compares each row's FilePath data with path. Placeholder rows carry
	 * no data, so they never match, but the search still recurses into every loaded level.
	 */
	private TreeItem findItem(TreeItem [] items, FilePath path)
	{
		for (TreeItem item:items)
		{
			if (path.equals(item.getData()))
				return item;
			TreeItem found = findItem(item.getItems(), path);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Loads a row's children only on its first expansion, which is when its only child is the
	 * data-less placeholder. Rows that are already loaded are left alone.
	 */
	private void expand(TreeItem item)
	{
		TreeItem [] children = item.getItems();
		if (children.length == 1 && children[0].getData() == null)
		{
			children[0].dispose();
			fill(item, (FilePath)item.getData());
		}
	}

	/**
	 * Adds one row per name the model lists under path, with its compare state as the second
	 * column. Directories get a placeholder child so they show an expand arrow before they are
	 * loaded. If the model throws, the rows added so far stay and the error is only logged at
	 * debug level, so an empty tree is the normal result before any compare has run.
	 */
	private void fill(Widget parent, FilePath path)
	{
		try
		{
			for (String name:model.list(path))
			{
				FilePath childPath = path.getChild(name);
				TreeItem item = parent instanceof Tree ? new TreeItem((Tree)parent, SWT.NONE) : new TreeItem((TreeItem)parent, SWT.NONE);
				item.setData(childPath);
				item.setText(new String[]{name, model.getTextForCompareState(model.getCompareState(childPath))});
				if (model.isDirectory(childPath))
					new TreeItem(item, SWT.NONE);
			}
		}
		catch (Exception e)
		{
			// No compare results yet
			Logger.getLogger(getClass()).debug(new ErrorLogMessage("Could not list compare results"), e);
		}
	}

	/**
	 * Returns null when no row is selected. Otherwise it returns the row's FilePath, which is
	 * absolute because fill builds every child path from "/".
	 */
	public FilePath getSelectedPath()
	{
		TreeItem [] selected = tree.getSelection();
		if (selected.length == 0)
			return null;
		return (FilePath)selected[0].getData();
	}

	/**
	 * Formats a path with its metadata, and is shared with DestinationExplorerView. Null metadata
	 * gives just the path, or "" if the path is also null. Otherwise it gives path, then size or
	 * "Folder", then the modify time in the default locale format, separated by two spaces, for
	 * example "/docs/a.txt  2048 bytes  " followed by the date.
	 */
	static String describe(FilePath path, ClientFileMetaData metaData)
	{
		if (metaData == null)
			return path == null ? "" : path.toString();
		return path + "  " + (metaData.isDirectory() ? __("Folder") : metaData.getFileLength() + " " + __("bytes")) + "  "
			+ DateFormat.getDateTimeInstance().format(metaData.getModifyTime());
	}

	/**
	 * Missing metadata means the item is absent on that side, so the label shows "Not present"
	 * rather than describe's bare-path fallback.
	 */
	public void setPrimaryMetaData(FilePath primaryFilePath, ClientFileMetaData primaryMetaData)
	{
		primaryLabel.setText(primaryMetaData == null ? __("Not present") : describe(primaryFilePath, primaryMetaData));
	}

	public void setSecondaryMetaData(FilePath secondaryFilePath, ClientFileMetaData secondaryMetaData)
	{
		secondaryLabel.setText(secondaryMetaData == null ? __("Not present") : describe(secondaryFilePath, secondaryMetaData));
	}

	public void setStatusText(String statusText)
	{
		statusLabel.setText(statusText);
		// Re-layout is needed so the label resizes to fit status text longer than the previous
		// one.
		layout(true);
	}
}
