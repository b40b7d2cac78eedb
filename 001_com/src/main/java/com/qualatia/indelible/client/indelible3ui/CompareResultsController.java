/*
 * Connects a compare results view to its model. Setting the model, and each later change to
 * numRootItems or isComparing, refreshes the view from the root path "/". treeSelected shows
 * metadata and a compare status for the path selected in the view.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * CompareResultsController is the UI controller for a CompareResultsPanelIF view.
 */
public class CompareResultsController
{
	private CompareResultsPanelIF view;
	private CompareResultsModel model;

	public CompareResultsController(CompareResultsPanelIF view)
	{
		super();
		this.view = view;
		// Clears the status text so nothing shows before the first selection.
		view.setStatusText("");
	}

	public void setModel(CompareResultsModel model) 
	{
		this.model = model;

		this.model.addPropertyChangeListener("numRootItems", new PropertyChangeListener(){

			public void propertyChange(
					PropertyChangeEvent evt)
			{
				doUpdate(FilePath.getFilePath("/"));	
			}
			
		});
		
		this.model.addPropertyChangeListener("isComparing", new PropertyChangeListener(){

			public void propertyChange(
					PropertyChangeEvent evt)
			{
				doUpdate(FilePath.getFilePath("/"));	
			}
			
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){
			@Override
			public void runTrapped()
			{
				doUpdate(FilePath.getFilePath("/"));					
			}
		});
	}

	public void doUpdate(FilePath updatePath)
	{
		view.update(updatePath);
	}

	/**
	 * Metadata is fetched only for a non-null selection, but the compare state lookup runs either
	 * way and passes null through when nothing is selected. Each lookup has its own IOException
	 * handler, so a metadata failure still lets the status update. The outer catch logs anything
	 * else, so a selection event never throws.
	 */
	public void treeSelected() 
	{
		try
		{
			FilePath selectedPath = view.getSelectedPath();
			if (selectedPath != null)
			{
				try 
				{

					view.setPrimaryMetaData(selectedPath, model.getPrimaryMetaData(selectedPath));
					view.setSecondaryMetaData(selectedPath, model.getSecondaryMetaData(selectedPath));
				} catch (IOException e) 
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
			try 
			{

				CompareResultsModel.CompareState compareState = model.getCompareState(selectedPath);
				String statusText = model.getTextForCompareState(compareState);

				view.setStatusText(statusText);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		catch (Throwable t)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), t);
		}
	}
}
