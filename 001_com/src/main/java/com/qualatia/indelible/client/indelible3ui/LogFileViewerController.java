/*
 * Connects the log viewer view to two models, one organized by items (tree nodes, descendant
 * messages, message count and export) and one by phases. setModels listens for message-count
 * changes and sets up the view on the UI thread; without an items model the view is left empty
 * with level selection and export disabled. View actions are forwarded to the matching model with
 * this controller passed as the source. Export asks the user for a path, then builds a
 * LogFileExportModel on the items model's log file and shows the progress dialog.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.logging.TreeLogFileItem;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class LogFileViewerController {
	
	LogFileViewerModel byItemsModel, byPhasesModel;
	LogFileViewerViewIF view;
	
	public LogFileViewerController(LogFileViewerViewIF view)
	{
		this.view = view;
		
		// Descendant messages are shown by default.
		view.setShowDescendantMessages(true);
	}
	
	public void setModels(LogFileViewerModel byItemsModel, LogFileViewerModel byPhasesModel)
	{
		this.byItemsModel = byItemsModel;
		this.byPhasesModel = byPhasesModel;
		
		// When an items model is given, the phases model is also used on the UI thread below, so
		// callers must pass both together.
		if (byItemsModel != null)
		{
			byItemsModel.addPropertyChangeListener(LogFileViewerModel.kNumMessagePropertyName, new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					numMessagesUpdated();
				}
			});
		
			MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
			{
				@Override
				public void runTrapped() {
					numMessagesUpdated();
					// The view's level is taken from the items model only.
					view.setLevel(LogFileViewerViewIF.LogLevel.logLevelForLevel(LogFileViewerController.this.byItemsModel.getSelectedLevel()));
					view.enableSelectLevel(true);
					view.setPhaseNames(LogFileViewerController.this.byPhasesModel.getPhaseNames());
					// Phase 0 is selected once the phase names are loaded.
					view.selectPhase(0);
					view.enableExportButton(true);
				}
			});
		}
		else
		{
			MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
			{
				@Override
				public void runTrapped() {
					numMessagesUpdated();
					view.enableSelectLevel(false);
					view.enableExportButton(false);
				}
			});
		}
	}
	
	public void treeSelected()
	{
		TreeLogFileItem selectedNode = view.getSelectedNode();
		byItemsModel.setSelectedNode(this, selectedNode);
	}
	
	public void phaseSelected()
	{
		int selectedPhase = view.getSelectedPhase();
		byPhasesModel.setSelectedPhase(this, selectedPhase);
	}
	
	public void descendentMessagesButtonPressed()
	{
		byItemsModel.setShowDescendentMessages(this, view.isShowDescendantMessages());
	}
		
	public void numMessagesUpdated()
	{
		// Shows zero messages when no items model is set.
		if (byItemsModel != null)
			view.setNumMessages(byItemsModel.getNumEntries());
		else
			view.setNumMessages(0);
	}

	public void logLevelSelected()
	{
		LogFileViewerViewIF.LogLevel levelNum = view.getSelectedLevel();
		// The same level goes to both models, so both views filter alike.
		if (byItemsModel != null)
			byItemsModel.setSelectedLevel(this, levelNum.getLevel());
		if (byPhasesModel != null)
			byPhasesModel.setSelectedLevel(this, levelNum.getLevel());
	}

	public void exportButtonPressed() {
		// Minute-level timestamps mean two exports started in the same minute propose the same
		// file name.
		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
		String exportName = "SupportInfo"+formatter.format(new Date())+".indspt";
		FilePath savePath = MVCFactory.getMVCFactory().openFile(Internationalization.__("Export Support Info"), "*.indspt", exportName);
		// A null path means the user dismissed the file dialog, so nothing is exported.
		if (savePath != null)
		{
			try {
				exportLogFile(savePath);
			} catch (FileNotFoundException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
	}
	
	public void exportLogFile(FilePath savePath) throws FileNotFoundException
	{
		// Requires an items model, which matches the export button being enabled only when one was
		// set.
		LogFileExportModel exportModel = new LogFileExportModel(byItemsModel.getLogFile(), savePath);
		view.showExportDialog(exportModel);
	}
}
