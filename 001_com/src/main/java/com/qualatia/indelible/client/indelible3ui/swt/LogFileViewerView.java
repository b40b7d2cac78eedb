/*
 * Shows the messages of a tree-structured log in two tabs, filtered by a level combo. By Item
 * pairs a lazily filled tree of log items with a message table; By Phase pairs a phase combo with
 * a second table. Both tables are SWT virtual tables: they hold only a row count, and each row's
 * time, level and text are fetched by index from the tab's LogFileViewerModel when SWT first shows
 * that row. setModels installs the two models, builds the tree root, hooks the phase model so its
 * table refreshes, and then passes both models to the LogFileViewerController that receives every
 * user event.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.LogFileExportModel;
import com.qualatia.indelible.client.indelible3ui.LogFileViewerController;
import com.qualatia.indelible.client.indelible3ui.LogFileViewerModel;
import com.qualatia.indelible.client.indelible3ui.LogFileViewerViewIF;
import com.qualatia.indelible.client.indelible3ui.TrappedRunnable;
import com.qualatia.indelible.client.logging.TreeLogFileItem;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;

import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree log: its messages by item (the tree's root, optionally with the messages of everything
 * under it) and by phase, filtered by level.
 */
public class LogFileViewerView extends Composite implements LogFileViewerViewIF
{
	private static final Logger logger = Logger.getLogger(LogFileViewerView.class);
	private LogFileViewerController controller;
	private LogFileViewerModel byItemsModel, byPhasesModel;
	private Combo levelCombo, phaseCombo;
	private Button descendantsButton, exportButton, goToSetButton;
	private Label numMessagesLabel;
	private Tree itemTree;
	private Table itemsTable, phasesTable;

	public LogFileViewerView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		Composite top = new Composite(this, SWT.NONE);
		top.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		top.setLayout(new GridLayout(5, false));
		new Label(top, SWT.NONE).setText(__("Show:"));
		levelCombo = new Combo(top, SWT.DROP_DOWN | SWT.READ_ONLY);
		levelCombo.setItems(new String[]{__("All"), __("Fatal"), __("Errors"), __("Warnings"), __("Info"), __("Debug")});
		levelCombo.addListener(SWT.Selection, e -> controller.logLevelSelected());
		numMessagesLabel = new Label(top, SWT.NONE);
		numMessagesLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		exportButton = new Button(top, SWT.PUSH);
		exportButton.setText(__("Export..."));
		exportButton.addListener(SWT.Selection, e -> controller.exportButtonPressed());
		goToSetButton = new Button(top, SWT.PUSH);
		goToSetButton.setText(__("Go to Set"));
		// The Go to Set button starts hidden and excluded from the layout until the history screen
		// asks for it.
		showGoToSetButton(false);

		TabFolder tabs = new TabFolder(this, SWT.NONE);
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite byItem = new Composite(tabs, SWT.NONE);
		byItem.setLayout(new GridLayout(2, false));
		TabItem itemTab = new TabItem(tabs, SWT.NONE);
		itemTab.setText(__("By Item"));
		itemTab.setControl(byItem);
		itemTree = new Tree(byItem, SWT.BORDER | SWT.SINGLE);
		// Spanning two rows lets the check box and the items table both sit to the right of the
		// tree.
		GridData treeData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 2);
		treeData.widthHint = 200;
		itemTree.setLayoutData(treeData);
		itemTree.addListener(SWT.Selection, e -> controller.treeSelected());
		// A node's children are loaded only when it is first expanded.
		itemTree.addListener(SWT.Expand, e -> addChildren((TreeItem)e.item));
		descendantsButton = new Button(byItem, SWT.CHECK);
		descendantsButton.setText(__("Include messages of enclosed items"));
		descendantsButton.addListener(SWT.Selection, e -> controller.descendentMessagesButtonPressed());
		// The model is passed as a lambda, so the table reads the field when a row is filled and
		// sees models installed later by setModels.
		itemsTable = messageTable(byItem, () -> byItemsModel);

		Composite byPhase = new Composite(tabs, SWT.NONE);
		byPhase.setLayout(new GridLayout(1, false));
		TabItem phaseTab = new TabItem(tabs, SWT.NONE);
		phaseTab.setText(__("By Phase"));
		phaseTab.setControl(byPhase);
		phaseCombo = new Combo(byPhase, SWT.DROP_DOWN | SWT.READ_ONLY);
		phaseCombo.addListener(SWT.Selection, e -> controller.phaseSelected());
		phasesTable = messageTable(byPhase, () -> byPhasesModel);
		controller = new LogFileViewerController(this);
	}

	/**
	 * Gives the static messageTable a way to read whichever model the field holds at the moment a
	 * row is filled.
	 */
	private interface ModelSource
	{
		LogFileViewerModel get();
	}

	private static Table messageTable(Composite parent, ModelSource source)
	{
		Table table = new Table(parent, SWT.BORDER | SWT.VIRTUAL | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		String[] titles = {__("Time"), __("Level"), __("Message")};
		int[] widths = {150, 60, 500};
		for (int i = 0; i < titles.length; i++)
		{
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		// SetData fires for each row the first time it becomes visible after clearAll or
		// setItemCount. The row's position in the table is the model's entry index.
		table.addListener(SWT.SetData, e -> {
			TableItem item = (TableItem)e.item;
			LogFileViewerModel model = source.get();
			// With no model yet, the row stays blank.
			if (model == null)
				return;
			// Any failure while reading one message is logged and leaves only that row blank,
			// instead of breaking the painting of the whole table.
			try
			{
				LoggingEvent event = model.getLoggingEvent(table.indexOf(item));
				if (event != null)
					item.setText(new String[]{DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(event.getTimeStamp())),
							event.getLevel().toString(), String.valueOf(event.getRenderedMessage())});
			}
			catch (Throwable t)
			{
				logger.error(new ErrorLogMessage("Could not read log message"), t);
			}
		});
		return table;
	}

	private static void refresh(Table table, LogFileViewerModel model)
	{
		// The disposed check is needed because a refresh can arrive from the phase model's
		// listener after the view is gone.
		if (table.isDisposed())
			return;
		// Clearing every row makes SWT ask again for each visible row, and resetting the count
		// covers entries that were added or removed; a null model empties the table.
		table.clearAll();
		table.setItemCount(model == null ? 0 : model.getNumEntries());
	}

	public void setModels(LogFileViewerModel model1, LogFileViewerModel model2)
	{
		byItemsModel = model1;
		byPhasesModel = model2;
		// The tree is rebuilt for the new model; with a null items model it stays empty.
		itemTree.removeAll();
		if (byItemsModel != null)
		{
			try
			{
				TreeLogFileItem root = byItemsModel.getRoot();
				if (root != null)
				{
					TreeItem rootItem = new TreeItem(itemTree, SWT.NONE);
					// The root is labelled by its item path, while its children in addChildren are
					// labelled by toString.
					rootItem.setText(String.valueOf(root.getItemPath()));
					rootItem.setData(root);
					// The new root has no items yet, so addChildren fills it at once, and any
					// child with children of its own gets a placeholder.
					addChildren(rootItem);
					rootItem.setExpanded(true);
				}
			}
			catch (Exception e)
			{
				logger.error(new ErrorLogMessage("Could not read log root"), e);
			}
		}
		if (byPhasesModel != null)
			byPhasesModel.addPropertyChangeListener(evt -> SWTMVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
			{
				@Override
				public void runTrapped()
				{
					refresh(phasesTable, byPhasesModel);
				}
			}));
		// The table is also refreshed immediately, so it matches the new model before any change
		// event fires.
		refresh(phasesTable, byPhasesModel);
		// The controller receives the models last, after the tree and the phase table are in
		// place.
		controller.setModels(model1, model2);
	}

	/**
	 * Fills a tree item with its log item's children the first time it is shown; a child with
	 * children of its own gets an empty placeholder until it is expanded.
	 */
	private void addChildren(TreeItem treeItem)
	{
		TreeItem[] shown = treeItem.getItems();
		// A single child with no data is the placeholder: it is dropped and the real children are
		// loaded. Any other non-empty list means the node is already filled, so a later expand
		// does nothing. An empty list, as for a new root, is filled too.
		if (shown.length == 1 && shown[0].getData() == null)
			shown[0].dispose();
		else if (shown.length > 0)
			return;
		TreeLogFileItem item = (TreeLogFileItem)treeItem.getData();
		try
		{
			for (String childName:item.getChildNames())
			{
				TreeLogFileItem child = byItemsModel.getChild(item, childName);
				TreeItem childItem = new TreeItem(treeItem, SWT.NONE);
				childItem.setText(child.toString());
				childItem.setData(child);
				// The empty placeholder child gives the node an expand arrow without loading its
				// children yet.
				if (child.getChildNames().length > 0)
					new TreeItem(childItem, SWT.NONE);
			}
		}
		catch (Exception e)
		{
			// If loading stops partway, the children added before the failure stay in the tree.
			logger.error(new ErrorLogMessage("Could not read log item"), e);
		}
	}

	public TreeLogFileItem getSelectedNode()
	{
		TreeItem[] selection = itemTree.getSelection();
		// Returns null when nothing is selected.
		return selection.length == 0 ? null : (TreeLogFileItem)selection[0].getData();
	}

	public void setPhaseNames(String[] phaseNames)
	{
		phaseCombo.setItems(phaseNames == null ? new String[0] : phaseNames);
		// Laying out the parent again lets the combo widen to fit the longest new name.
		phaseCombo.getParent().layout();
	}

	public int getSelectedPhase()
	{
		// Returns -1 when no phase is selected.
		return phaseCombo.getSelectionIndex();
	}

	public void selectPhase(int phase)
	{
		// Out-of-range indices, including -1, are ignored, and the previous choice stays.
		if (phase >= 0 && phase < phaseCombo.getItemCount())
			phaseCombo.select(phase);
	}

	public boolean isShowDescendantMessages()
	{
		return descendantsButton.getSelection();
	}

	public void setShowDescendantMessages(boolean showDescendantMessages)
	{
		descendantsButton.setSelection(showDescendantMessages);
	}

	public void setNumMessages(int numMessages)
	{
		// The count comes from the caller, not the model. The items table is cleared and resized
		// to that count, so its rows are fetched again.
		numMessagesLabel.setText(java.text.MessageFormat.format(__("{0} messages"), numMessages));
		itemsTable.clearAll();
		itemsTable.setItemCount(numMessages);
	}

	public void setLevel(LogLevel level)
	{
		// LogLevel indices must follow the combo's item order: All, Fatal, Errors, Warnings, Info,
		// Debug.
		levelCombo.select(level.getIndex());
	}

	public LogLevel getSelectedLevel()
	{
		// An index of -1 (no selection) is treated as index 0.
		return LogLevel.logLevelForIndex(Math.max(0, levelCombo.getSelectionIndex()));
	}

	public void enableSelectLevel(boolean enable)
	{
		levelCombo.setEnabled(enable);
	}

	public void enableExportButton(boolean enable)
	{
		exportButton.setEnabled(enable);
	}

	public FilePath chooseLogFileSavePath()
	{
		return SWTMVCFactory.getMVCFactory().openFile(__("Export Log"), null, "*.indspt");
	}

	public void showExportDialog(LogFileExportModel exportModel)
	{
		LogFileExportProgressDialog dialog = new LogFileExportProgressDialog(getShell());
		// The model is set before open, because open is what starts the export.
		dialog.setModel(exportModel);
		dialog.open();
	}

	/**
	 * The history screen's button that switches to the set of the shown run.
	 */
	public Button getGoToSetButton()
	{
		return goToSetButton;
	}

	public void showGoToSetButton(boolean goToSet)
	{
		goToSetButton.setVisible(goToSet);
		// Setting exclude keeps the hidden button from taking space. A fresh GridData replaces the
		// old one on each call, and the parent is laid out again so the neighbouring widgets move.
		GridData data = new GridData();
		data.exclude = !goToSet;
		goToSetButton.setLayoutData(data);
		goToSetButton.getParent().layout();
	}

	public void enableGoToSetButton(boolean enableGoToSet)
	{
		goToSetButton.setEnabled(enableGoToSet);
	}

	public void setGoToSetButtonTooltip(String toolTipText)
	{
		goToSetButton.setToolTipText(toolTipText);
	}
}
