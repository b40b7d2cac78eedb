/*
 * Declares what the graph controller and model use from a performance graph view: the tick and
 * position counts that bound the model's window, the number of values it displays, the sub-tick
 * scroll offset, and setPerformanceValues, which receives the aggregated values together with the
 * number of the first tick.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.server.PerformanceValue;

public interface BackupPerformanceGraphViewIF 
{
	public abstract void updateScreenPositions();
	public abstract int getNumHorizontalTicks();
	public abstract int getMaxHorizontalPositions();
	public abstract void setModel(BackupPerformanceGraphModel model);

	public abstract void redraw();
	public abstract void setPerformanceValues(int startTickNum,
			PerformanceValue[] performanceValues);
	public abstract int getNumUnzoomedPositions();
	public abstract int calculateTickNumOffset(int sliderVal);
	public abstract void setZoom(int zoom);
	public abstract int getZoom();
	public abstract int getNumDisplayValues();
	public abstract int calculateSubOffset(int sliderVal);
	public abstract void setSubOffset(int subOffset);
	public abstract void setSliderValue(int sliderVal);
	public abstract int getMaxSteps();
	public enum GraphType
	{
		kMBPS,
		kFPS,
		kFSPS,
		kCombined,
		kNoInfo
		}

}
