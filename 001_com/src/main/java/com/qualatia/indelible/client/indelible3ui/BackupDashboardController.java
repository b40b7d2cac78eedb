/*
 * Drives a backup dashboard view from a BackupDashboardModel. setModel registers listeners so that
 * each model property triggers its matching refresh: graph and slider, zoom maximum, current path,
 * copy progress, queue display or totals. It then runs an initial refresh on the UI thread.
 * valuesChanged limits the heavier graph update to once per 250 ms and ends in updateOverview.
 * Cycle mode uses the shared cycling flag to rotate the displayed graph every 13 seconds until the
 * button is deselected or a graph type is chosen.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import org.apache.log4j.Logger;
import org.perf4j.log4j.Log4JStopWatch;

public class BackupDashboardController {

	private BackupDashboardViewIF view;
	private BackupDashboardModel model;
	/**
	 * Time in ms of the last throttled graph update. It starts at 0, so the first update with
	 * values always runs.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Total files processed at the last graph update, so the animation steps only when that count
	 * has moved.
	 */
	private long lastFilesCopied = 0;

	/**
	 * The rescheduling runnable checks this flag on each tick, so clearing it ends cycling at the
	 * next tick.
	 */
	private boolean cycling = false;
	
	public BackupDashboardController(BackupDashboardViewIF view)
	{
		this.view = view;
	}

	public void setModel(BackupDashboardModel model)
	{
		this.model = model;
		model.addPropertyChangeListener("numberOfValues", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				valuesChanged();

			}

		});
		model.addPropertyChangeListener("maxZoom", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				setMaxZoom();

			}

		});
		model.addPropertyChangeListener("currentProcessingFilePath", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				currentProcessingPathUpdated();
			}
			
		});
		model.addPropertyChangeListener("copying", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				copyingUpdate();
			}
			
		});
		model.addPropertyChangeListener("scanning", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				scanningUpdate();
			}
			
		});
		model.addPropertyChangeListener("currentFileBytesCopied", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				filesBytesCopiedUpdated();
				
			}
			
		});
		model.addPropertyChangeListener("currentQueuePosition", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				updateOverview();
			}
			
		});
		
		// The listeners fire only on later changes, so the current state is pushed to the view
		// once here.
		MVCFactory.getMVCFactory().runOnUIThread(
				new TrappedRunnable(){

					@Override
					public void runTrapped() {
						valuesChanged();
						setMaxZoom();
						currentProcessingPathUpdated();
					}
					
					
				});
	}

	/**
	 * Shows a progress bar only while copying a file larger than 1 MiB. For example, 3 MiB copied
	 * of a 12 MiB file gives 25 on the 0-100 scale.
	 */
	protected void filesBytesCopiedUpdated()
	{
		if (model.isCopying())
		{
			long fileLength = model.getCurrentFileTotalBytes();
			long bytesCopied = model.getCurrentFileBytesCopied();
			if (fileLength > (1024*1024))
			{
				view.showCopyProgressBar(true);
				// The int cast truncates, so 99.9 percent shows as 99.
				int progressBarValue = (int)(((double)bytesCopied / (double)fileLength) * (double)100);
				view.setCopyProgressBarValue(progressBarValue);
				view.setCopyProgressBarMax(100);
			}
			else
			{
				view.showCopyProgressBar(false);
			}
		}
		else
		{
			view.showCopyProgressBar(false);
		}
	}
	
	/**
	 * The queue display stays visible while either scanning or copying, so this handler and
	 * scanningUpdate both test both flags.
	 */
	protected void copyingUpdate() 
	{
		view.setFileCopying(model.isCopying());
		if (model.isScanning() || model.isCopying())
		{
			view.showFileQueueDisplay(true);
		}
		else
		{
			view.showFileQueueDisplay(false);
		}
	}

	protected void scanningUpdate() 
	{
		if (model.isScanning() || model.isCopying())
		{
			view.showFileQueueDisplay(true);
		}
		else
		{
			view.showFileQueueDisplay(false);
		}

	}
	
	protected void currentProcessingPathUpdated()
	{
		view.setCurrentFilePath(model.getCurrentProcessingFilePath());
	}

	public void sliderSelected()
	{
		view.setGraphSliderValue(view.getSliderValue());
	}
	
	/**
	 * Does nothing until a model is set. Then it applies the view's zoom and redraws through
	 * valuesChanged.
	 */
	public void zoomSelected()
	{
		if (model == null)
			return;
		int zoomValue = view.getZoomValue(); 
		view.setGraphZoom(zoomValue);
		valuesChanged();
	}

	public void setMaxZoom() 
	{

		view.setMaxZoom(model.getMaxZoom());
	}

	public void valuesChanged()
	{
		Log4JStopWatch vc = new Log4JStopWatch("valuesChanged");
		PrintStopwatch gnv = new PrintStopwatch("getNumValues");
		if (model != null)
		{
			int numValues = model.getNumValues();
			gnv.stop();
			if (numValues > 0)
			{
				view.showPerformanceGraph(true);
				view.showZoomSlider(true);
				view.setMaxZoom(model.getMaxZoom());

				// Within 250 ms of the previous update, only visibility and max zoom are
				// refreshed. The slider range and animation wait for a later call.
				if (System.currentTimeMillis() - lastUpdateTime > 250)
				{
					lastUpdateTime = System.currentTimeMillis();
					PrintStopwatch updateTotalWatch = new PrintStopwatch("update");
					// Read before the slider range is reset, so a user watching the newest values
					// stays pinned to the end.
					boolean keepAtMax = false;
					if (view.sliderAtMax())
						keepAtMax = true;
					int maxValue = 0;
					// For example, 120 values with 100 positions gives 20, which keeps the slider
					// visible. 80 values gives -20, which is clamped to 0 and hides the slider.
					// The slider range itself comes from view.getMaxSteps().
					if (model != null)
						maxValue = numValues - model.getNumPositions();
					if (maxValue < 0)
					{
						maxValue = 0;
						view.showGraphSlider(false);
					}
					else
						view.showGraphSlider(true);
					
					int sliderMaxValue = view.getMaxSteps();
					view.setSliderMaxValue(sliderMaxValue);
					if (keepAtMax)
					{
						view.setSliderValue(sliderMaxValue);
						view.setGraphSliderValue(sliderMaxValue);
					}
					if (model.getTotalFilesProcessed() != lastFilesCopied)
					{
						view.stepAnimation();
						lastFilesCopied = model.getTotalFilesProcessed();
					}
					updateTotalWatch.stop();
				}
			}
			else
			{
				view.showPerformanceGraph(false);
				view.showGraphSlider(false);
				view.showZoomSlider(false);
				view.setSliderMaxValue(1);
				view.setSliderValue(0);

			}

			updateOverview();
		}
		vc.stop();
		

	}

	/**
	 * Copies totals, rates and times from the model to the view. The copied percentages are ratios
	 * from the double division: 250 of 1000 bytes gives 0.25. With zero to process, the division
	 * gives NaN or Infinity rather than throwing.
	 */
	public void updateOverview() 
	{
		Date startDate = model.getStartDate();
		view.setStartTime(startDate);
		Date endDate = model.getEndDate();
		view.setLastTime(endDate);
		
		view.setFilesScanned(model.getFilesScanned());

		view.setFilesSelected(model.getTotalFilesToProcess());
		view.setScanSpeed(model.getFSPS());
		view.setLatestScanSpeed(model.getLatestFSPS());

		view.setBytesSelected(model.getTotalBytesToProcess());
		double percentageBytesCopied = (double)model.getTotalBytesCopied() / model.getTotalBytesToProcess();
		view.setBytesCopied(model.getTotalBytesCopied(), percentageBytesCopied);
		view.setBytesRemaining(model.getTotalBytesToProcess() - model.getTotalBytesCopied());

		double percentageFilesCopied = (double)model.getTotalFilesProcessed() / model.getTotalFilesToProcess();
		view.setFilesCopied(model.getTotalFilesProcessed(), percentageFilesCopied);
		view.setFilesRemaining(model.getNumUnprocessedFiles());

		view.setDataCopySpeed(model.getBPS());
		view.setLatestDataCopySpeed(model.getLatestBPS());
		view.setFileCopySpeed(model.getFPS());
		view.setLatestFileCopySpeed(model.getLatestFPS());
		
		// Elapsed time is end minus start in ms, or 0 if either date is missing.
		if (endDate != null && startDate != null)
			view.setElapsedTime(endDate.getTime() - startDate.getTime());
		else
			view.setElapsedTime(0);
		
		// Remaining time and completion time are set only after scanning ends and while the
		// estimate is positive. The completion time is now plus that estimate. Otherwise they are
		// set to -1 and null.
		if (!model.isScanning() && model.getEstimatedTimeRemaining() > 0)
		{
			long timeRemaining = model.getEstimatedTimeRemaining();
			view.setTimeRemaining(timeRemaining);
			long estimatedCompletionTimeMS = System.currentTimeMillis() + timeRemaining;
			Date estimatedCompletionTime = new Date(estimatedCompletionTimeMS);
			view.setEstimatedCompletion(estimatedCompletionTime);
			view.showEstimatedCompletion(false);
			view.showTimeRemaining(false);
		}
		else
		{
			view.setTimeRemaining(-1);
			view.setEstimatedCompletion(null);
			view.showEstimatedCompletion(false);
			view.showTimeRemaining(false);
		}
	}

	/**
	 * Refreshes after a resize. Any Throwable from the refresh is logged rather than passed to the
	 * caller.
	 */
	public void resized()
	{
		try{
			valuesChanged();
		}
		catch (Throwable e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	/**
	 * Rotates kCombined to kMBPS, kMBPS to kFPS, kFPS to kFSPS and kFSPS back to kCombined.
	 * kNoInfo maps to itself.
	 */
	private BackupPerformanceGraphViewIF.GraphType nextGraphToDisplay(BackupPerformanceGraphViewIF.GraphType curDisplayedGraph)
	{
		switch(curDisplayedGraph)
		{
		case kCombined:
			return BackupPerformanceGraphViewIF.GraphType.kMBPS;
			
		case kFPS:
			return BackupPerformanceGraphViewIF.GraphType.kFSPS;
			
		case kFSPS:
			return BackupPerformanceGraphViewIF.GraphType.kCombined;
			
		case kMBPS:
			return BackupPerformanceGraphViewIF.GraphType.kFPS;
			
		case kNoInfo:
			return BackupPerformanceGraphViewIF.GraphType.kNoInfo;
			
		default:
			throw new InternalError("Unknown graph type");
		
		}
	}
	
	/**
	 * Selecting the button schedules a runnable 10 ms later. The runnable advances the graph and
	 * reschedules itself every 13 seconds while cycling is true. Deselecting clears the flag, so
	 * the chain stops at its next run.
	 */
	public void cycleButtonPressed() 
	{
		if (view.cycleButtonSelected())
		{
			cycling = true;
			MVCFactory.getMVCFactory().runOnUIThread(10, new TrappedRunnable()
			{

				@Override
				protected void runTrapped() throws Exception 
				{
					if (cycling)
					{
						BackupPerformanceGraphViewIF.GraphType cycleItem = view.getVisibleGraph();
						view.showGraph(nextGraphToDisplay(cycleItem));
						MVCFactory.getMVCFactory().runOnUIThread(13 * 1000, this);
					}
				}
			
			});
		}
		else
			cycling = false;
	}

	/**
	 * A manual graph choice stops cycling and deselects the cycle button, so the flag and the
	 * button state match.
	 */
	public void graphTypeSelected()
	{
		cycling = false;
		view.setCycleButtonSelection(false);
	}
}
