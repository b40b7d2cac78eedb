/*
 * Draws a scrolling line graph of PerformanceValue samples on a double-buffered canvas. The
 * controller supplies the samples through setPerformanceValues and the scroll state through
 * setSubOffset, while the view reports its geometry: positions 4 pixels apart and ticks 60 pixels
 * apart. Each paint fills the background and draws tick lines shifted by the sub-offset. It then
 * plots one series, or all three, as chosen by graphType, each scaled to its own maximum so every
 * series uses the full height.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.BackupPerformanceGraphController;
import com.qualatia.indelible.client.indelible3ui.BackupPerformanceGraphModel;
import com.qualatia.indelible.client.indelible3ui.BackupPerformanceGraphViewIF;
import com.qualatia.indelible.server.PerformanceValue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Line graph of the performance values the controller hands over: MB/s, files copied/s, files
 * scanned/s, or all three, each scaled to its own maximum.
 */
public class BackupPerformanceGraphView extends Canvas implements BackupPerformanceGraphViewIF
{
	private static final int kPixelsPerPosition = 4;
	private static final int kPixelsPerTick = 60;
	/**
	 * A tick is split into this many slider steps; with 60-pixel ticks, one step shifts the grid
	 * by 15 pixels.
	 */
	private static final int kSubScrollingSteps = 4;
	private static final int kMargin = 4;
	private BackupPerformanceGraphController controller;
	/**
	 * Never null, because setPerformanceValues replaces null with an empty array; the caller's
	 * array is kept by reference, not copied.
	 */
	private PerformanceValue[] values = new PerformanceValue[0];
	private int startTickNum, zoom, subOffset, sliderValue, numPositions;
	private GraphType graphType = GraphType.kMBPS;

	public BackupPerformanceGraphView(Composite parent)
	{
		super(parent, SWT.BORDER | SWT.DOUBLE_BUFFERED);
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.Resize, e -> controller.resized());
		controller = new BackupPerformanceGraphController(this);
		// Runs before the canvas is sized, when its width is normally 0, so numPositions starts at
		// 1.
		updateScreenPositions();
	}

	public void setModel(BackupPerformanceGraphModel model)
	{
		controller.setModel(model);
	}

	public void setGraphType(GraphType graphType)
	{
		this.graphType = graphType;
		redraw();
	}

	public GraphType getGraphType()
	{
		return graphType;
	}

	private void paint(GC gc)
	{
		Rectangle area = getClientArea();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		gc.fillRectangle(area);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
		// Lines start at the right edge, moved left by subOffset quarters of a tick. Example:
		// width 300 and subOffset 2 give 300-30=270, then 210, 150, 90 and 30.
		for (int x = area.width - subOffset*kPixelsPerTick/kSubScrollingSteps; x > 0; x -= kPixelsPerTick)
			gc.drawLine(x, 0, x, area.height);
		if (graphType == GraphType.kNoInfo || values.length == 0)
		{
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			gc.drawString(__("No performance information"), kMargin, kMargin, true);
			return;
		}
		if (graphType == GraphType.kMBPS || graphType == GraphType.kCombined)
			plot(gc, area, 0, SWT.COLOR_DARK_BLUE, __("MB/s"));
		if (graphType == GraphType.kFPS || graphType == GraphType.kCombined)
			plot(gc, area, 1, SWT.COLOR_DARK_GREEN, __("Files copied/s"));
		if (graphType == GraphType.kFSPS || graphType == GraphType.kCombined)
			plot(gc, area, 2, SWT.COLOR_DARK_RED, __("Files scanned/s"));
	}

	private static double value(PerformanceValue value, int kind)
	{
		// Null samples count as zero. kind 0 is MB/s, 1 is files copied/s, and any other value is
		// files scanned/s.
		if (value == null)
			return 0;
		return kind == 0 ? value.getMegabytesCopiedPerSecond() : kind == 1 ? value.getFilesCopiedPerSecond() : value.getFilesScannedPerSecond();
	}

	private void plot(GC gc, Rectangle area, int kind, int color, String name)
	{
		double max = 0;
		for (PerformanceValue curValue:values)
			max = Math.max(max, value(curValue, kind));
		gc.setForeground(getDisplay().getSystemColor(color));
		// Labels are placed 16 pixels apart by kind, so in the combined graph they sit at y 4, 20
		// and 36.
		gc.drawString(name+String.format(" (%.1f)", max), kMargin, kMargin + kind*16, true);
		// A series whose values are all zero shows only its label; returning here also avoids
		// dividing by zero.
		if (max <= 0)
			return;
		int height = area.height - 2*kMargin;
		int[] points = new int[values.length*2];
		for (int i = 0; i < values.length; i++)
		{
			// Sample i sits at x = 4i from the left edge. With a height of 100 the plot spans 92
			// pixels: the maximum maps to y 4, zero to y 96 and half the maximum to y 50.
			points[2*i] = i*kPixelsPerPosition;
			points[2*i+1] = area.height - kMargin - (int)(value(values[i], kind)/max*height);
		}
		gc.drawPolyline(points);
	}

	public void updateScreenPositions()
	{
		// Example: a width of 400 gives 100 positions, and widths under 4 still give 1.
		numPositions = Math.max(1, getClientArea().width/kPixelsPerPosition);
		redraw();
	}

	public int getNumHorizontalTicks()
	{
		// Example: a width of 400 gives 6 ticks.
		return Math.max(1, getClientArea().width/kPixelsPerTick);
	}

	public int getMaxHorizontalPositions()
	{
		// Computed from the current width, whereas getNumUnzoomedPositions and getNumDisplayValues
		// return the value cached by the last updateScreenPositions.
		return Math.max(1, getClientArea().width/kPixelsPerPosition);
	}

	public void setPerformanceValues(int startTickNum, PerformanceValue[] performanceValues)
	{
		this.startTickNum = startTickNum;
		values = performanceValues == null ? new PerformanceValue[0] : performanceValues;
		redraw();
	}

	public int getStartTickNum()
	{
		return startTickNum;
	}

	public int getNumUnzoomedPositions()
	{
		return numPositions;
	}

	public int calculateTickNumOffset(int sliderVal)
	{
		// Example: slider value 10 gives tick offset 2 and sub-offset 2.
		return sliderVal/kSubScrollingSteps;
	}

	public int calculateSubOffset(int sliderVal)
	{
		return sliderVal%kSubScrollingSteps;
	}

	public void setZoom(int zoom)
	{
		this.zoom = zoom;
		controller.setZoom(zoom);
	}

	public int getZoom()
	{
		return zoom;
	}

	public int getNumDisplayValues()
	{
		return numPositions;
	}

	public void setSubOffset(int subOffset)
	{
		this.subOffset = subOffset;
		redraw();
	}

	public void setSliderValue(int sliderVal)
	{
		sliderValue = sliderVal;
		// The controller also receives the number of slider steps per tick.
		controller.setSliderValue(sliderVal, kSubScrollingSteps);
	}

	public int getSliderValue()
	{
		return sliderValue;
	}

	public int getMaxSteps()
	{
		return controller.getMaxSteps();
	}
}
