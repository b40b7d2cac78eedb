/*
 * Declares what a backup dashboard view offers its controller. There are setters that display
 * times, byte and file counts, copy and scan speeds and the current file, and show methods that
 * toggle the graph, sliders, copy progress bar, time remaining, estimated completion and file
 * queue display. Getters read back the slider, zoom, visible graph and cycle button state, so the
 * caller can act on user input.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.FilePath;

import java.util.Date;

public interface BackupDashboardViewIF 
{
	public abstract void setFileCopying(boolean b);
	public abstract void setModel(BackupDashboardModel newModel);
	public abstract int getSliderValue();
	public abstract int getZoomValue();
	public abstract void setSliderMaxValue(int sliderMaxValue);
	public abstract int getSliderMaxValue();
	public abstract boolean sliderAtMax();
	public abstract void setSliderValue(int sliderValue);

	public abstract void setStartTime(Date startTime);
	public abstract void setLastTime(Date lastTime);
	public abstract void setElapsedTime(long elapsedTime);
	public abstract void setTimeRemaining(long timeRemaining);
	public abstract void setEstimatedCompletion(Date estimatedCompletion);
	public abstract void setBytesSelected(long bytesToBeProcessed);
	/**
	 * The copied total and the rate arrive in one call, unlike the separate speed setters below.
	 */
	public abstract void setBytesCopied(long totalBytesCopied, double bps);
	public abstract void setBytesRemaining(long bytesRemaining);
	public abstract void setFilesScanned(long filesScanned);
	public abstract void setFilesSelected(long filesToBeProcessed);
	public abstract void setScanSpeed(double fspsFor100ms);
	public abstract void setLatestScanSpeed(double fspsFor1000ms);
	public abstract void setFilesCopied(long totalFilesProcessed, double fpsFor100ms);
	public abstract void setFilesRemaining(long filesRemaining);
	public abstract void stepAnimation();
	public abstract void setDataCopySpeed(double bpsFor100ms);
	public abstract void setLatestDataCopySpeed(double bpsFor1000ms);
	public abstract void setFileCopySpeed(double fpsFor100ms);
	public abstract void setLatestFileCopySpeed(double fpsFor1000ms);
	public abstract void setMaxZoom(int maxZoom);
	public abstract void setCurrentFilePath(FilePath currentWorkingFile);
	public abstract void setGraphSliderValue(int graphSliderValue);
	public abstract void showPerformanceGraph(boolean showGraph);
	public abstract void showGraphSlider(boolean showSlider);
	public abstract void showZoomSlider(boolean showSlider);
	public abstract void showCopyProgressBar(boolean showProgressBar);
	public abstract void setCopyProgressBarMax(int max);
	public abstract void setCopyProgressBarValue(int value);
	public abstract void showTimeRemaining(boolean showTime);
	public abstract void showEstimatedCompletion(boolean showCompletion);
	public abstract int getMaxSteps();
	public abstract void setGraphZoom(int sliderValue);
	
	/**
	 * GraphType is the enum nested in BackupPerformanceGraphViewIF; getVisibleGraph returns the
	 * kind of value that showGraph accepts.
	 */
	public abstract void showGraph(BackupPerformanceGraphViewIF.GraphType gt);
	public abstract BackupPerformanceGraphViewIF.GraphType getVisibleGraph();
	
	public abstract boolean cycleButtonSelected();
	public abstract void setCycleButtonSelection(boolean selected);
	
	public abstract void showFileQueueDisplay(boolean show);
}
