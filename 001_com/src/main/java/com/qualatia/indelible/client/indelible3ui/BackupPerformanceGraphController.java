/*
 * Drives the performance graph view from a BackupPerformanceGraphModel. setModel subscribes to
 * four model properties, each of which triggers updateGraph, and queues resized on the UI thread
 * so the model learns the view's tick and position limits. updateGraph computes a window of
 * seconds from the start offset, the view's display count and the seconds per value that the zoom
 * gives. It then fetches aggregated values from the model and hands them to the view with the
 * first tick number. setSliderValue maps a scroll position onto that start offset and a sub-tick
 * offset for the view.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.server.PerformanceValue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

public class BackupPerformanceGraphController 
{
	private BackupPerformanceGraphViewIF view;
	private BackupPerformanceGraphModel model;
	private int startOffset, endOffset;
	private int zoom = 0;
	private Logger logger = Logger.getLogger(getClass());
	public BackupPerformanceGraphController(BackupPerformanceGraphViewIF view)
	{
		this.view = view;
	}

	/**
	 * All four listeners do the same redraw; the numPositions one fires when resized or a model
	 * zoom change recomputes the model's window.
	 */
	public void setModel(BackupPerformanceGraphModel model) {
		this.model = model;
		model.addPropertyChangeListener(BackupPerformanceGraphModel.kNumberOfValuesPropertyName, 
				new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				updateGraph();
			}
		});
		model.addPropertyChangeListener(BackupPerformanceGraphModel.kZoomValuePropertyName, 
				new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				updateGraph();
			}
		});
		model.addPropertyChangeListener(BackupPerformanceGraphModel.kStartOffsetPropertyName, 
				new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				updateGraph();
			}
		});
		model.addPropertyChangeListener(BackupPerformanceGraphModel.kNumPositionsPropertyName, 
				new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				updateGraph();
			}
		});
		
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			@Override
			public void runTrapped()
			{
				resized();
			}
		});
	}


	public void resized()
	{
		// resized can run before setModel; then only the view is refreshed and updateGraph falls
		// back to an empty array. The model subtracts the added one again when it works out
		// positions.
		if (model != null)
			model.setMinMaxPositions(view.getNumHorizontalTicks()+1, view.getMaxHorizontalPositions()+1);
		view.updateScreenPositions();
		updateGraph();
	}
	
	/**
	 * subScrollingSteps must be non-zero, since it divides. Example with zoom 1 (30 s per value)
	 * and 4 sub-steps: one tick spans 120 slider units, so slider 330 gives tick 2, start offset
	 * 60 s, remainder 90, 90 / 30 = 3 sub-steps, 3 % 4 = 3, halved by the zoom shift to sub-offset
	 * 1.
	 */
	public void setSliderValue(int sliderValue, int subScrollingSteps)
	{
		int zoomedSubScrollingSteps = subScrollingSteps / (1<<zoom);
		int sliderValsPerTick = getSecPerValue()*subScrollingSteps;
		int tickNumOffset = sliderValue/(sliderValsPerTick);
		this.setStartOffset(tickNumOffset * getSecPerValue());
		int subOffset  = sliderValue % (sliderValsPerTick);
		subOffset = (subOffset / getSecPerValue()) %  subScrollingSteps;
		subOffset /= (1<<zoom);
		view.setSubOffset(subOffset);
		logger.debug("sliderValue = "+sliderValue+"secPerValue = "+getSecPerValue()+"sliderValsPerTick = "+sliderValsPerTick+" sliderMax = "+view.getMaxSteps()+" tickNumOffset = "+tickNumOffset+" startOffset = "+getStartOffset()+" subOffset = "+subOffset);
		updateGraph();
	}
	/**
	 * The model must already be set; it is used here without a null check.
	 */
	public int getMaxSteps()
	{
		// Subtracts ticks × seconds per value. When there are fewer values than that, the
		// result is negative and clamps to 0.
		int maxSteps = model.getNumValues()-view.getNumHorizontalTicks() * getSecPerValue() ;
		logger.debug("numValues = "+model.getNumValues()+" maxSteps = "+maxSteps);
		if (maxSteps < 0)
			maxSteps = 0;
		return maxSteps;
	}

	/**
	 * Only the controller's zoom changes here; the model keeps its own zoom, which is set through
	 * its setZoom.
	 */
	public void setZoom(int zoom) {
		this.zoom = zoom;
		updateGraph();
	}
	private void updateGraph()
	{
		int numPositions = view.getNumDisplayValues();
		int secPerValue = getSecPerValue();
		// Example: 20 display values at zoom 2 (60 s each) from start offset 120 give endOffset
		// 1320 and first tick number 2.
		endOffset = getStartOffset() + (numPositions * secPerValue);
		int startTickNum = (getStartOffset()) / secPerValue;

		PerformanceValue[] performanceValues;
		if (model != null)
			performanceValues = model.getPerformanceValues(getStartOffset(), endOffset, secPerValue);
		else
			performanceValues = new PerformanceValue[0];
		logger.debug("numPositions = "+numPositions+" zoom = "+zoom+" startOffset = "+getStartOffset()+" endOffset = "+endOffset+" performanceValues.length = "+performanceValues.length);
		view.setPerformanceValues(startTickNum, performanceValues);

	}

	/**
	 * Seconds grow linearly with zoom: 30, 60 and 90 for zoom 1 to 3, while zoom 0 maps to 1 s so
	 * the divisions in updateGraph and setSliderValue never see zero.
	 */
	private int getSecPerValue() {
		int secPerValue = 30 * zoom;
		if (secPerValue == 0)
			secPerValue = 1;
		return secPerValue;
	}

	private int getStartOffset() {
		return startOffset;
	}

	/**
	 * A negative offset throws; setSliderValue reaches this with a negative slider value.
	 */
	private void setStartOffset(int startOffset) {
		if (startOffset < 0)
			throw new IllegalArgumentException("startOffset must be >= 0");
		this.startOffset = startOffset;
	}


}
