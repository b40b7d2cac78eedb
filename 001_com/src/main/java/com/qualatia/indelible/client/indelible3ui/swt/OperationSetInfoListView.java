/*
 * Shows the sets as a single-selection table with five columns, one row per set index, with rows
 * created on demand by itemAt when a caller names an index past the end. Each row's destination
 * text is derived from two values stored as item data, the destination name and a synchronization
 * flag, so either can change first. Selection made by the user is reported to the controller,
 * which may refuse it; the row is then reselected from the model. The updating flag suppresses
 * these reports while the code itself changes the selection. The detail level only changes column
 * widths, with a width of 0 hiding a column.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoListController;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoListViewIF;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoModel;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.text.DateFormat;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The list of sets, one table row per set: name, description, source, destination and last run.
 */
public class OperationSetInfoListView extends Composite implements OperationSetInfoListViewIF
{
	/**
	 * Column indexes follow the order of the titles added in the constructor.
	 */
	private static final int kNameColumn = 0, kDescriptionColumn = 1, kSourceColumn = 2, kDestinationColumn = 3,
		kStatusColumn = 4;
	/**
	 * Keys for TableItem.setData: the long description feeds the tooltip of the selected row, and
	 * the other two feed showDestination.
	 */
	private static final String kLongDescription = "longDescription", kDestination = "destination",
		kSynchronization = "synchronization";
	private OperationSetInfoListController controller;
	private OperationSetInfoModel model;
	private Table table;
	/**
	 * Applied by setListDetailLevel at the end of the constructor.
	 */
	private OperationSetInfoListDetailLevel detailLevel = OperationSetInfoListDetailLevel.kMedium;
	/**
	 * -1 means no row is greyed; clearHiddenMember restores only the row recorded here.
	 */
	private int hiddenMember = -1;
	private boolean updating;

	public OperationSetInfoListView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		table = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		for (String title:new String[]{__("Set"), __("Description"), __("Source"), __("Destination"), __("Last Run")})
			new TableColumn(table, SWT.NONE).setText(title);
		table.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Ignores selection changes made by code and events with nothing selected.
				if (updating || table.getSelectionIndex() < 0)
					return;
				controller.viewSelected(table.getSelectionIndex());
				// A vetoed change leaves the model's selection, show it again
				setSelectionFromModel();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// A double-click or Enter opens the latest status, the last array element; for 3
				// statuses that is index 2.
				ExecutionPlanStatus [] statuses = model.getStatusesForIndex(table.getSelectionIndex());
				if (statuses != null && statuses.length > 0)
					controller.statusSelected(table.getSelectionIndex(), statuses.length - 1);
			}
		});
		controller = new OperationSetInfoListController(this);
		// Sets the starting column widths for the default level.
		setListDetailLevel(detailLevel);
	}

	private void setSelectionFromModel()
	{
		updating = true;
		// A model selection outside the current row range clears the table's selection.
		if (model.getSelectedSetNum() >= 0 && model.getSelectedSetNum() < table.getItemCount())
			table.setSelection(model.getSelectedSetNum());
		else
			table.deselectAll();
		updating = false;
	}

	private TableItem itemAt(int index)
	{
		// Appends blank rows until index exists; with 2 rows and index 4, rows 2, 3 and 4 are
		// added. The index must not be negative.
		while (table.getItemCount() <= index)
			new TableItem(table, SWT.NONE);
		return table.getItem(index);
	}

	public int getSelectedIndex()
	{
		return table.getSelectionIndex();
	}

	public void deleteSelected()
	{
		if (table.getSelectionIndex() >= 0)
			controller.deleteButtonPressed(table.getSelectionIndex());
	}

	public void duplicateSelected()
	{
		if (table.getSelectionIndex() >= 0)
			controller.duplicatePressed(table.getSelectionIndex());
	}

	public boolean isRowVisible(int index)
	{
		if (index < 0 || index >= table.getItemCount())
			return false;
		int itemHeight = table.getItemHeight();
		int firstVisible = table.getTopIndex();
		// Counts the whole rows that fit below the header, at least 1, and guards against a zero
		// item height; with a client height of 220, a header of 20 and rows of 20, 10 rows fit, so
		// with top index 5 the rows 5 to 14 count as visible.
		int numVisible = Math.max(1, (table.getClientArea().height - table.getHeaderHeight()) / Math.max(1, itemHeight));
		return index >= firstVisible && index < firstVisible + numVisible;
	}

	public void scrollTo(int index)
	{
		if (index >= 0 && index < table.getItemCount())
			table.showItem(table.getItem(index));
	}

	public void setModel(OperationSetInfoModel model)
	{
		this.model = model;
		controller.setModel(model);
	}

	public void setOperationSetAtIndex(int memberNum, OperationSet operationSet, ExecutionPlanStatus[] status)
	{
		TableItem item = itemAt(memberNum);
		// Null name and description are shown as empty text.
		item.setText(kNameColumn, operationSet.getName() == null ? "" : operationSet.getName());
		item.setText(kDescriptionColumn, operationSet.getShortDescription() == null ? "" : operationSet.getShortDescription());
		updateStatusesAtIndex(memberNum, status);
	}

	public void updateStatusesAtIndex(int memberNum, ExecutionPlanStatus[] status)
	{
		String statusText = "";
		if (status != null && status.length > 0)
		{
			// The last status is taken as the latest; a missing finish date means the run is still
			// going, otherwise the short date and time is shown, with errors taking precedence
			// over warnings.
			ExecutionPlanStatus lastStatus = status[status.length - 1];
			if (lastStatus.getPlanFinished() == null)
				statusText = __("Running");
			else
				statusText = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(lastStatus.getPlanFinished())
					+ (lastStatus.hasErrors() ? " " + __("(errors)") : (lastStatus.hasWarnings() ? " " + __("(warnings)") : ""));
		}
		itemAt(memberNum).setText(kStatusColumn, statusText);
	}

	public void setSelected(int memberNum, boolean selected)
	{
		if (memberNum < 0 || memberNum >= table.getItemCount())
			return;
		updating = true;
		if (selected)
		{
			table.select(memberNum);
			// The tooltip is the long description stored by setLongDescription, or null when none
			// was stored.
			table.setToolTipText((String)table.getItem(memberNum).getData(kLongDescription));
		}
		else
			table.deselect(memberNum);
		updating = false;
	}

	public int getNumSets()
	{
		return table.getItemCount();
	}

	public void setCreatingSetAtIndex(int index)
	{
		TableItem item = itemAt(index);
		item.setText(kNameColumn, __("New set"));
		// Clears every column after the name, from description through last run.
		for (int curColumn = kDescriptionColumn; curColumn <= kStatusColumn; curColumn++)
			item.setText(curColumn, "");
	}

	public void endCreating()
	{
		controller.update();
	}

	public void hideMember(int memberNum)
	{
		hiddenMember = memberNum;
		// Greys the row with the system's disabled colour; the index is remembered for
		// clearHiddenMember.
		itemAt(memberNum).setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND));
	}

	public void clearHiddenMember()
	{
		if (hiddenMember >= 0 && hiddenMember < table.getItemCount())
			table.getItem(hiddenMember).setForeground(null);
		hiddenMember = -1;
	}

	public void removeSetAtIndex(int removeSetNum)
	{
		if (removeSetNum >= 0 && removeSetNum < table.getItemCount())
			table.remove(removeSetNum);
	}

	public void addSetAtIndex(int addSetIndex, OperationSet setAtIndex, ExecutionPlanStatus[] statusesForIndex)
	{
		// Inserting at a position inside the table shifts the later rows down by one; a position
		// past the end becomes an append.
		new TableItem(table, SWT.NONE, Math.min(addSetIndex, table.getItemCount()));
		setOperationSetAtIndex(addSetIndex, setAtIndex, statusesForIndex);
	}

	public void setScheduled(int memberNum, boolean isScheduled)
	{
		TableItem item = itemAt(memberNum);
		String name = item.getText(kNameColumn);
		String scheduledMark = " " + __("(scheduled)");
		// Removes an existing marker first so repeated calls never stack it; "Docs (scheduled)"
		// with isScheduled false becomes "Docs".
		if (name.endsWith(scheduledMark))
			name = name.substring(0, name.length() - scheduledMark.length());
		item.setText(kNameColumn, isScheduled ? name + scheduledMark : name);
	}

	public void updatesComplete()
	{
		table.redraw();
	}

	public void updateMember(int updateMember)
	{
		try
		{
			// A null set leaves the row as it is; an IOException is logged and also leaves the row
			// unchanged.
			OperationSet updateSet = model.getSetAtIndex(updateMember);
			if (updateSet != null)
				setOperationSetAtIndex(updateMember, updateSet, model.getStatusesForIndex(updateMember));
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	public void setName(int setAtIndex, String name)
	{
		if (setAtIndex >= 0)
			itemAt(setAtIndex).setText(kNameColumn, name == null ? "" : name);
	}

	public void setLongDescription(int setAtIndex, String longDescription)
	{
		if (setAtIndex >= 0)
			itemAt(setAtIndex).setData(kLongDescription, longDescription);
		// Updates the tooltip at once when the changed row is the selected one.
		if (setAtIndex >= 0 && table.isSelected(setAtIndex))
			table.setToolTipText(longDescription);
	}

	public void setShortDescription(int setAtIndex, String shortDescription)
	{
		if (setAtIndex >= 0)
			itemAt(setAtIndex).setText(kDescriptionColumn, shortDescription == null ? "" : shortDescription);
	}

	public void setSource(int setAtIndex, ClientFile source)
	{
		if (setAtIndex >= 0)
			itemAt(setAtIndex).setText(kSourceColumn, source == null ? "" : source.getAbsolutePath());
	}

	public void setSource(int setAtIndex, FileList source)
	{
		if (setAtIndex >= 0)
			itemAt(setAtIndex).setText(kSourceColumn, source == null ? "" : source.getName());
	}

	public void setDestination(int setAtIndex, BackupDest destination)
	{
		if (setAtIndex >= 0)
		{
			// Stores the bare name as data rather than text, so showDestination can add or drop
			// the synchronization prefix later.
			itemAt(setAtIndex).setData(kDestination, destination == null || destination.getName() == null ? "" : destination.getName());
			showDestination(itemAt(setAtIndex));
		}
	}

	public void setSynchronizationSet(int setAtIndex, boolean synchronizationSet)
	{
		if (setAtIndex >= 0)
		{
			itemAt(setAtIndex).setData(kSynchronization, synchronizationSet);
			showDestination(itemAt(setAtIndex));
		}
	}

	private void showDestination(TableItem item)
	{
		String destination = item.getData(kDestination) == null ? "" : (String)item.getData(kDestination);
		// Only a stored Boolean.TRUE adds the prefix; a missing flag counts as false.
		if (Boolean.TRUE.equals(item.getData(kSynchronization)))
			destination = __("Synchronized with") + " " + destination;
		item.setText(kDestinationColumn, destination);
	}

	public void setListDetailLevel(OperationSetInfoListDetailLevel level)
	{
		detailLevel = level;
		int [] widths;
		switch (level)
		{
		case kLow:
			// Widths are in pixels and 0 hides a column: low shows only the name, high shows all
			// five, and medium or any other level shows name, description and last run.
			widths = new int[]{200, 0, 0, 0, 0};
			break;
		case kHigh:
			widths = new int[]{160, 160, 160, 160, 140};
			break;
		default:
			widths = new int[]{160, 200, 0, 0, 140};
			break;
		}
		for (int curColumn = 0; curColumn < widths.length; curColumn++)
			table.getColumn(curColumn).setWidth(widths[curColumn]);
	}

	public OperationSetInfoListDetailLevel getListDetailLevel()
	{
		return detailLevel;
	}
}
