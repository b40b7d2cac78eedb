/*
 * Shows the progress of a running backup as an SWT composite driven by BackupDashboardController.
 * The controller is created last, after every widget. Its calls on the setters format raw numbers,
 * dates and durations into labels. Widget events such as combo selection, Cycle, zoom, the graph
 * slider and resize are passed back to it. Label updates go through set, which skips unchanged
 * text, and show() hides sections so the grid reclaims their space. The performance graph gets its
 * own model from the dashboard model and is configured directly for type, zoom and slider
 * position.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.BackupDashboardController;
import com.qualatia.indelible.client.indelible3ui.BackupDashboardModel;
import com.qualatia.indelible.client.indelible3ui.BackupDashboardViewIF;
import com.qualatia.indelible.client.indelible3ui.BackupPerformanceGraphViewIF.GraphType;
import com.qualatia.util.FilePath;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Scale;

/**
 * Progress of the running backup: counts, speeds, times, the file being worked on and the
 * performance graph with its scroll and zoom sliders.
 */
public class BackupDashboardView extends Composite implements BackupDashboardViewIF
{
	/**
	 * Spinner frames cycled by stepAnimation after the activity text.
	 */
	private static final String kAnimation = "|/-\\";
	/**
	 * Index order must match the combo items at 640, because the combo's selection index picks the
	 * graph type from this array.
	 */
	private static final GraphType[] kGraphTypes = {GraphType.kMBPS, GraphType.kFPS, GraphType.kFSPS, GraphType.kCombined};
	private BackupDashboardController controller;
	private BackupPerformanceGraphView graph;
	private Scale graphSlider, zoomSlider;
	/**
	 * The caller's maximum, kept because the Scale's own maximum is raised to at least 1.
	 */
	private int sliderMax;
	private Combo graphCombo;
	private Button cycleButton;
	private ProgressBar copyProgress;
	private Composite fileQueue;
	private Label activity, currentFile, startTime, lastTime, elapsed, remaining, completion, bytesSelected, bytesCopied,
		bytesRemaining, filesScanned, filesSelected, filesCopied, filesRemaining, scanSpeed, dataSpeed, fileSpeed;
	private int animationStep;

	public BackupDashboardView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		Composite stats = new Composite(this, SWT.NONE);
		stats.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Six columns hold three caption/value pairs per row, so the fifteen stats fill five rows.
		stats.setLayout(new GridLayout(6, false));
		startTime = stat(stats, __("Started:"));
		lastTime = stat(stats, __("Last update:"));
		elapsed = stat(stats, __("Elapsed:"));
		remaining = stat(stats, __("Time remaining:"));
		completion = stat(stats, __("Estimated completion:"));
		bytesSelected = stat(stats, __("Data selected:"));
		bytesCopied = stat(stats, __("Data copied:"));
		bytesRemaining = stat(stats, __("Data remaining:"));
		filesScanned = stat(stats, __("Files scanned:"));
		filesSelected = stat(stats, __("Files selected:"));
		filesCopied = stat(stats, __("Files copied:"));
		filesRemaining = stat(stats, __("Files remaining:"));
		scanSpeed = stat(stats, __("Scan speed:"));
		dataSpeed = stat(stats, __("Copy speed:"));
		fileSpeed = stat(stats, __("File speed:"));

		fileQueue = new Composite(this, SWT.NONE);
		fileQueue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fileQueue.setLayout(new GridLayout(3, false));
		activity = new Label(fileQueue, SWT.NONE);
		// A fixed 90-pixel width keeps the file name from shifting as the activity text and
		// spinner change.
		activity.setLayoutData(new GridData(90, SWT.DEFAULT));
		currentFile = new Label(fileQueue, SWT.NONE);
		currentFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		copyProgress = new ProgressBar(fileQueue, SWT.HORIZONTAL | SWT.SMOOTH);
		copyProgress.setLayoutData(new GridData(120, SWT.DEFAULT));

		Composite graphControls = new Composite(this, SWT.NONE);
		graphControls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		graphControls.setLayout(new GridLayout(4, false));
		graphCombo = new Combo(graphControls, SWT.DROP_DOWN | SWT.READ_ONLY);
		graphCombo.setItems(new String[]{__("MB/s"), __("Files copied/s"), __("Files scanned/s"), __("Combined")});
		graphCombo.select(0);
		graphCombo.addListener(SWT.Selection, e -> {
			// The graph changes type at once, before the controller is told of the choice.
			graph.setGraphType(kGraphTypes[graphCombo.getSelectionIndex()]);
			controller.graphTypeSelected();
		});
		cycleButton = new Button(graphControls, SWT.CHECK);
		cycleButton.setText(__("Cycle"));
		cycleButton.addListener(SWT.Selection, e -> controller.cycleButtonPressed());
		new Label(graphControls, SWT.NONE).setText(__("Zoom:"));
		zoomSlider = new Scale(graphControls, SWT.HORIZONTAL);
		zoomSlider.setMinimum(0);
		// The sliders start with maximum 1 until the controller sets real limits through
		// setMaxZoom and setSliderMaxValue.
		zoomSlider.setMaximum(1);
		zoomSlider.addListener(SWT.Selection, e -> controller.zoomSelected());
		graph = new BackupPerformanceGraphView(this);
		GridData graphData = new GridData(SWT.FILL, SWT.FILL, true, true);
		graphData.heightHint = 140;
		graph.setLayoutData(graphData);
		graphSlider = new Scale(this, SWT.HORIZONTAL);
		graphSlider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		graphSlider.setMinimum(0);
		graphSlider.setMaximum(1);
		graphSlider.addListener(SWT.Selection, e -> controller.sliderSelected());
		addListener(SWT.Resize, e -> controller.resized());
		// Listeners above read controller only when events fire, so creating it last still works
		// for them.
		controller = new BackupDashboardController(this);
	}

	private static Label stat(Composite parent, String name)
	{
		new Label(parent, SWT.NONE).setText(name);
		Label value = new Label(parent, SWT.NONE);
		value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return value;
	}

	private static void set(Label label, String text)
	{
		// Skipping unchanged text avoids a relayout on every update; only the changed label is
		// laid out again.
		if (!label.isDisposed() && !label.getText().equals(text))
		{
			label.setText(text);
			label.getParent().layout(new Control[]{label});
		}
	}

	private void show(Control control, boolean show)
	{
		// The method returns early when the state is already as asked, so repeated calls do not
		// relayout.
		if (control.isDisposed() || control.getVisible() == show)
			return;
		control.setVisible(show);
		((GridData)control.getLayoutData()).exclude = !show;
		control.getParent().layout();
	}

	static String bytes(long bytes)
	{
		if (bytes < 1024)
			return bytes+" B";
		String units = "KMGTPE";
		// The unit is the base-1024 log, capped at exabytes; for example 5,000,000 gives 2.22,
		// unit 2, and "4.8 MB", while 1536 gives "1.5 KB".
		int unit = Math.min(units.length(), (int)(Math.log(bytes)/Math.log(1024)));
		return String.format("%.1f %sB", bytes/Math.pow(1024, unit), units.charAt(unit-1));
	}

	private static String duration(long millis)
	{
		// Negative durations show as blank.
		if (millis < 0)
			return "";
		long seconds = millis/1000;
		// Hours are not wrapped at 24; for example 3,725,000 ms is 3725 s and shows "1:02:05".
		return String.format("%d:%02d:%02d", seconds/3600, (seconds/60)%60, seconds%60);
	}

	private static String date(Date date)
	{
		return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date);
	}

	private static String percent(double fraction)
	{
		// NaN or infinite fractions, such as from 0/0 before anything is selected, show no
		// percentage; 0.256 gives " (26%)".
		return Double.isNaN(fraction) || Double.isInfinite(fraction) ? "" : String.format(" (%.0f%%)", fraction*100);
	}

	public void setModel(BackupDashboardModel newModel)
	{
		// The graph gets its model before the controller, which can then drive a graph that
		// already has data.
		graph.setModel(newModel.getPerformanceGraphModel());
		controller.setModel(newModel);
	}

	public void setFileCopying(boolean copying) { set(activity, copying ? __("Copying") : __("Scanning")); }
	public int getSliderValue() { return graphSlider.getSelection(); }
	public int getZoomValue() { return zoomSlider.getSelection(); }

	public void setSliderMaxValue(int sliderMaxValue)
	{
		sliderMax = sliderMaxValue;
		// The stored value stays as given, so sliderAtMax compares against the real maximum even
		// when it is 0.
		graphSlider.setMaximum(Math.max(1, sliderMaxValue));
	}

	public int getSliderMaxValue() { return sliderMax; }
	public boolean sliderAtMax() { return graphSlider.getSelection() >= sliderMax; }
	public void setSliderValue(int sliderValue) { graphSlider.setSelection(sliderValue); }
	public void setStartTime(Date date) { set(startTime, date(date)); }
	public void setLastTime(Date date) { set(lastTime, date(date)); }
	public void setElapsedTime(long elapsedTime) { set(elapsed, duration(elapsedTime)); }
	public void setTimeRemaining(long timeRemaining) { set(remaining, duration(timeRemaining)); }
	public void setEstimatedCompletion(Date estimatedCompletion) { set(completion, date(estimatedCompletion)); }
	public void setBytesSelected(long bytesToBeProcessed) { set(bytesSelected, bytes(bytesToBeProcessed)); }
	public void setBytesCopied(long totalBytesCopied, double fraction) { set(bytesCopied, bytes(totalBytesCopied)+percent(fraction)); }
	/**
	 * Negative remainders are clamped to zero before formatting.
	 */
	public void setBytesRemaining(long remainingBytes) { set(bytesRemaining, bytes(Math.max(0, remainingBytes))); }
	public void setFilesScanned(long scanned) { set(filesScanned, Long.toString(scanned)); }
	public void setFilesSelected(long filesToBeProcessed) { set(filesSelected, Long.toString(filesToBeProcessed)); }
	public void setScanSpeed(double fsps) { set(scanSpeed, String.format(__("%.1f files/s"), fsps)); }
	/**
	 * The latest speed goes to the tooltip of the same label that shows the main speed.
	 */
	public void setLatestScanSpeed(double fsps) { scanSpeed.setToolTipText(String.format(__("Latest: %.1f files/s"), fsps)); }
	public void setFilesCopied(long totalFilesProcessed, double fraction) { set(filesCopied, totalFilesProcessed+percent(fraction)); }
	public void setFilesRemaining(long remainingFiles) { set(filesRemaining, Long.toString(Math.max(0, remainingFiles))); }

	public void stepAnimation()
	{
		animationStep = (animationStep+1)%kAnimation.length();
		set(activity, activity.getText().replaceAll(" .$", "")+" "+kAnimation.charAt(animationStep));
	}

	/**
	 * The cast drops the fractional bytes per second before formatting.
	 */
	public void setDataCopySpeed(double bps) { set(dataSpeed, bytes((long)bps)+"/s"); }
	public void setLatestDataCopySpeed(double bps) { dataSpeed.setToolTipText(__("Latest:")+" "+bytes((long)bps)+"/s"); }
	public void setFileCopySpeed(double fps) { set(fileSpeed, String.format(__("%.1f files/s"), fps)); }
	public void setLatestFileCopySpeed(double fps) { fileSpeed.setToolTipText(String.format(__("Latest: %.1f files/s"), fps)); }
	public void setMaxZoom(int maxZoom) { zoomSlider.setMaximum(Math.max(1, maxZoom)); }
	public void setCurrentFilePath(FilePath currentWorkingFile) { set(currentFile, currentWorkingFile == null ? "" : currentWorkingFile.toString()); }
	public void setGraphSliderValue(int graphSliderValue) { graph.setSliderValue(graphSliderValue); }
	public void showPerformanceGraph(boolean showGraph) { show(graph, showGraph); }
	public void showGraphSlider(boolean showSlider) { show(graphSlider, showSlider); }
	/**
	 * The zoom slider is only enabled or disabled, not hidden, unlike the graph slider.
	 */
	public void showZoomSlider(boolean showSlider) { zoomSlider.setEnabled(showSlider); }
	public void showCopyProgressBar(boolean showProgressBar) { copyProgress.setVisible(showProgressBar); }
	public void setCopyProgressBarMax(int max) { copyProgress.setMaximum(max); }
	public void setCopyProgressBarValue(int value) { copyProgress.setSelection(value); }
	/**
	 * These disable the labels rather than hide them, so the layout does not change.
	 */
	public void showTimeRemaining(boolean showTime) { remaining.setEnabled(showTime); }
	public void showEstimatedCompletion(boolean showCompletion) { completion.setEnabled(showCompletion); }
	public int getMaxSteps() { return graph.getMaxSteps(); }
	public void setGraphZoom(int sliderValue) { graph.setZoom(sliderValue); }

	public void showGraph(GraphType gt)
	{
		graph.setGraphType(gt);
		// The combo is synced to the type so a type set in code, such as by cycling, shows in the
		// dropdown.
		for (int i = 0; i < kGraphTypes.length; i++)
			if (kGraphTypes[i] == gt)
				graphCombo.select(i);
	}

	public GraphType getVisibleGraph() { return graph.getGraphType(); }
	public boolean cycleButtonSelected() { return cycleButton.getSelection(); }
	public void setCycleButtonSelection(boolean selected) { cycleButton.setSelection(selected); }
	public void showFileQueueDisplay(boolean show) { show(fileQueue, show); }
}
