/*
 * Displays the application's current activity on one of three stacked pages: an initialising
 * message with a small progress bar, an idle text line, or an operation page. The operation page
 * holds the running set's name, pause/resume and stop buttons, two rows of per-file status labels,
 * an overall progress bar and a disc burning bar. A MiniStatusDisplayController, created in the
 * constructor, receives the model and the button presses and calls the setters here, and
 * setDisplayMode picks which page the StackLayout shows. Rows and bars are hidden through show(),
 * which also drops them from the grid, and most setters relayout their page so cell widths follow
 * the new text.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.MainViewIF;
import com.qualatia.indelible.client.indelible3ui.MiniStatusDisplayController;
import com.qualatia.indelible.client.indelible3ui.MiniStatusDisplayModel;
import com.qualatia.indelible.client.indelible3ui.MiniStatusDisplayViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * The status display at the top of the main window: a start-up message, the idle line, or the
 * running operation with its progress and pause/resume and stop buttons.
 */
public class MiniStatusDisplayView extends Composite implements MiniStatusDisplayViewIF
{
	private MiniStatusDisplayController controller;
	private MiniStatusDisplayModel model;
	private MainViewIF showSetTarget;
	private StackLayout pages = new StackLayout();
	private Composite initPage, idlePage, operationPage;
	private MiniStatusDisplayModel.MiniStatusDisplayMode displayMode;
	private Label initMessage, idleText, actionString1, actionLabel1, pathname1, actionProgressLabel1, fileProgress1, currentFileOfInfo1;
	private Label actionString2, actionLabel2, pathname2, actionProgressLabel2, fileProgress2, currentFileOfInfo2;
	private Label backupProgressLabel, discBurningLabel;
	private Link executingSetName;
	private Bar progressBar, miniProgressBar, discBurningBar;
	private Button pauseButton, stopButton;
	/**
	 * Which label the pause button currently shows; the button's listener reads it to choose
	 * between pausing and resuming.
	 */
	private boolean showingPause = true;

	/**
	 * A progress bar that can switch between determinate and indeterminate (SWT fixes that at
	 * creation, so it keeps one of each).
	 */
	private static class Bar extends Composite
	{
		StackLayout stack = new StackLayout();
		ProgressBar determinate, indeterminate;

		Bar(Composite parent)
		{
			super(parent, SWT.NONE);
			setLayout(stack);
			determinate = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
			indeterminate = new ProgressBar(this, SWT.HORIZONTAL | SWT.INDETERMINATE);
			stack.topControl = determinate;
		}

		void setIndeterminate(boolean isIndeterminate)
		{
			// The layout is only redone when the top bar actually changes, so repeated calls with
			// the same flag cost nothing.
			Control top = isIndeterminate ? indeterminate : determinate;
			if (stack.topControl != top)
			{
				stack.topControl = top;
				layout();
			}
		}

		boolean isIndeterminate()
		{
			return stack.topControl == indeterminate;
		}

		void setMaximum(double max)
		{
			// Clamped to 1..Integer.MAX_VALUE before the int cast: a total of 0 becomes 1, 3e9
			// becomes 2147483647, and fractions are truncated, so 250.7 becomes 250.
			determinate.setMaximum((int)Math.max(1, Math.min(Integer.MAX_VALUE, max)));
		}

		void setValue(double value)
		{
			// Clamped to 0..the current maximum, so the maximum must be set first: with a maximum
			// of 1000, 1500 shows as 1000 and -5 as 0. Only the determinate bar is changed, so a
			// value set while indeterminate shows once the bar is switched back.
			determinate.setSelection((int)Math.max(0, Math.min(determinate.getMaximum(), value)));
		}
	}

	public MiniStatusDisplayView(Composite parent)
	{
		super(parent, SWT.BORDER);
		setLayout(pages);
		controller = new MiniStatusDisplayController(this);

		initPage = new Composite(this, SWT.NONE);
		initPage.setLayout(new GridLayout(1, false));
		initMessage = label(initPage, 1);
		miniProgressBar = new Bar(initPage);
		miniProgressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		miniProgressBar.setIndeterminate(true);

		idlePage = new Composite(this, SWT.NONE);
		idlePage.setLayout(new GridLayout(1, false));
		idleText = label(idlePage, 1);

		operationPage = new Composite(this, SWT.NONE);
		// Six columns: the set name spans four beside the two buttons, each label row below takes
		// six single cells, and each bar row is a label plus a bar spanning five.
		operationPage.setLayout(new GridLayout(6, false));
		executingSetName = new Link(operationPage, SWT.NONE);
		executingSetName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		// The set name is a Link; clicking it asks the main view, if one was given through
		// setShowSetTarget, to show that set.
		executingSetName.addListener(SWT.Selection, e -> {
			if (showSetTarget != null)
				showSetTarget.showSetPressed();
		});
		pauseButton = new Button(operationPage, SWT.PUSH);
		pauseButton.setText(Internationalization.__("Pause"));
		pauseButton.addListener(SWT.Selection, e -> {
			if (showingPause)
				controller.pauseButtonPressed();
			else
				controller.runButtonPressed();
		});
		stopButton = new Button(operationPage, SWT.PUSH);
		stopButton.setText(Internationalization.__("Stop"));
		stopButton.addListener(SWT.Selection, e -> controller.stopButtonPressed());

		// Twelve labels fill the two six-cell status rows in order: action, label, pathname,
		// progress label, file progress and current-file info. Only the two pathname cells are
		// then set to take spare width.
		actionString1 = label(operationPage, 1);
		actionLabel1 = label(operationPage, 1);
		pathname1 = label(operationPage, 1);
		actionProgressLabel1 = label(operationPage, 1);
		fileProgress1 = label(operationPage, 1);
		currentFileOfInfo1 = label(operationPage, 1);
		actionString2 = label(operationPage, 1);
		actionLabel2 = label(operationPage, 1);
		pathname2 = label(operationPage, 1);
		actionProgressLabel2 = label(operationPage, 1);
		fileProgress2 = label(operationPage, 1);
		currentFileOfInfo2 = label(operationPage, 1);
		((GridData)pathname1.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData)pathname2.getLayoutData()).grabExcessHorizontalSpace = true;

		backupProgressLabel = label(operationPage, 1);
		progressBar = new Bar(operationPage);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		discBurningLabel = label(operationPage, 1);
		discBurningBar = new Bar(operationPage);
		discBurningBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		// The disc burning bar always works in thousandths, matching the scaling in
		// setDiscBurningProgress.
		discBurningBar.setMaximum(1000);
		// The disc burning row and the second status row start hidden, and the view opens on the
		// initialising page until the controller switches mode.
		showDiscBurningProgress(false);
		setScanningAndBackingUp(false);

		setDisplayMode(MiniStatusDisplayModel.MiniStatusDisplayMode.kInitializing);
		setInitializingMessage(Internationalization.__("Initializing..."));
	}

	private static Label label(Composite parent, int span)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, span, 1));
		return label;
	}

	private static void show(Control control, boolean visible)
	{
		// setVisible alone would leave an empty grid cell; excluding the GridData also lets the
		// layout close the gap.
		control.setVisible(visible);
		if (control.getLayoutData() instanceof GridData)
			((GridData)control.getLayoutData()).exclude = !visible;
	}

	private void setLabel(Label label, String text)
	{
		// A single ampersand in an SWT label marks a mnemonic, so each one is doubled to show
		// literally: "A & B" is set as "A && B". Null shows as empty text, and the operation page
		// is relaid out so cell widths follow the text.
		label.setText(text == null ? "" : text.replace("&", "&&"));
		operationPage.layout(true);
	}

	public void setModel(MiniStatusDisplayModel model)
	{
		this.model = model;
		controller.setModel(model);
	}

	public MiniStatusDisplayModel.MiniStatusDisplayMode getDisplayMode()
	{
		return displayMode;
	}

	public String getInitializingMessage()
	{
		return initMessage.getText();
	}

	public String getIdleText()
	{
		return idleText.getText();
	}

	public String getActionString()
	{
		return actionString1.getText();
	}

	public void setDisplayMode(MiniStatusDisplayModel.MiniStatusDisplayMode mode)
	{
		displayMode = mode;
		// Each mode maps to one page as the StackLayout's top control; the full layout afterwards
		// is what makes the new page appear.
		switch (mode)
		{
		case kInitializing:
			pages.topControl = initPage;
			break;
		case kIdle:
			pages.topControl = idlePage;
			break;
		case kOperationInProgress:
			pages.topControl = operationPage;
			break;
		}
		layout(true, true);
	}

	public void setInitializingMessage(String text)
	{
		initMessage.setText(text == null ? "" : text);
		initPage.layout(true);
	}

	public void showProgressBar(boolean show)
	{
		show(miniProgressBar, show);
		initPage.layout(true);
	}

	public void setMiniProgressBarIndeterminate(boolean isIndeterminate)
	{
		miniProgressBar.setIndeterminate(isIndeterminate);
	}

	public void setMiniProgressBarMaxValue(double maxValue)
	{
		miniProgressBar.setMaximum(maxValue);
	}

	public void setMiniProgressbarValue(double progressBarValue)
	{
		miniProgressBar.setValue(progressBarValue);
	}

	public void idleScrollTo(String scrollTo)
	{
		// Replaces the whole idle line, escaping ampersands the same way setLabel does.
		idleText.setText(scrollTo == null ? "" : scrollTo.replace("&", "&&"));
		idlePage.layout(true);
	}

	public void setExecutingSetName(String name)
	{
		// The name is wrapped in an anchor so the Link shows it as clickable; a null or empty name
		// leaves no link at all, so nothing can be clicked.
		executingSetName.setText(name == null || name.length() == 0 ? "" : "<a>"+name.replace("&", "&&")+"</a>");
		operationPage.layout(true);
	}

	public void showFileProgress1(boolean visible)
	{
		show(actionProgressLabel1, visible);
		show(fileProgress1, visible);
		operationPage.layout(true);
	}

	public void showFileProgress2(boolean visible)
	{
		show(actionProgressLabel2, visible);
		show(fileProgress2, visible);
		operationPage.layout(true);
	}

	public void setPathname1(String pathname)
	{
		setLabel(pathname1, pathname);
	}

	public void setActionProgressLabel1(String text)
	{
		setLabel(actionProgressLabel1, text);
	}

	public void setFileProgress1(String text)
	{
		setLabel(fileProgress1, text);
	}

	public void setFileProgress2(String text)
	{
		setLabel(fileProgress2, text);
	}

	public void setCurrentFileOfInfo1(String text)
	{
		setLabel(currentFileOfInfo1, text);
	}

	public void setActionString1(String text)
	{
		setLabel(actionString1, text);
	}

	public void setActionLabel1(String text)
	{
		setLabel(actionLabel1, text);
	}

	public void setPathname2(String text)
	{
		setLabel(pathname2, text);
	}

	public void setActionProgressLabel2(String text)
	{
		setLabel(actionProgressLabel2, text);
	}

	public void setCurrentFileOfInfo2(String text)
	{
		setLabel(currentFileOfInfo2, text);
	}

	public void setActionString2(String text)
	{
		setLabel(actionString2, text);
	}

	public void setActionLabel2(String text)
	{
		setLabel(actionLabel2, text);
	}

	/**
	 * The second row is only used while scanning and copying overlap.
	 */
	public void setScanningAndBackingUp(boolean scanningAndBackingUp)
	{
		// All six second-row labels are shown or hidden together, so the grid has either one
		// status row or two.
		for (Control rowTwo:new Control[]{actionString2, actionLabel2, pathname2, actionProgressLabel2, fileProgress2, currentFileOfInfo2})
			show(rowTwo, scanningAndBackingUp);
		operationPage.layout(true);
	}

	/**
	 * Overall progress: megabytes when the model knows the total, files otherwise.
	 */
	public void updateProgressBar()
	{
		// Nothing is drawn before a model is set or while the bar is indeterminate.
		if (model == null || progressBar.isIndeterminate())
			return;
		// Megabytes are preferred: with 250.7 MB in total and 100 done, the bar runs to 250 and
		// stands at 100. When the total is 0 or less it falls back to file counts, and a file
		// total of 0 becomes a maximum of 1.
		if (model.getTotalMegabytes() > 0)
		{
			progressBar.setMaximum(model.getTotalMegabytes());
			progressBar.setValue(model.getCurMegabytes());
		}
		else
		{
			progressBar.setMaximum(model.getTotalNumberOfFiles());
			progressBar.setValue(model.getCurFileNum());
		}
	}

	public void setIndeterminate(boolean b)
	{
		progressBar.setIndeterminate(b);
	}

	/**
	 * These write straight to the overall bar in files, the same scale as the fallback in
	 * updateProgressBar; the next updateProgressBar call may switch it to megabytes.
	 */
	public void setCurFileNum1(int curFileNum1)
	{
		progressBar.setValue(curFileNum1);
	}

	public void setTotalFiles1(int totalFiles1)
	{
		progressBar.setMaximum(totalFiles1);
	}

	/**
	 * Only the text and the flag change; the layout is redone because the new text may need a
	 * different width.
	 */
	public void showPauseButton()
	{
		showingPause = true;
		pauseButton.setText(Internationalization.__("Pause"));
		operationPage.layout(true);
	}

	public void showRunButton()
	{
		showingPause = false;
		pauseButton.setText(Internationalization.__("Resume"));
		operationPage.layout(true);
	}

	public boolean isShowingPauseButton()
	{
		return showingPause;
	}

	/**
	 * Switches both buttons, while enablePauseButton leaves stop as it is.
	 */
	public void enableButtons(boolean enabled)
	{
		pauseButton.setEnabled(enabled);
		stopButton.setEnabled(enabled);
	}

	public void enablePauseButton(boolean b)
	{
		pauseButton.setEnabled(b);
	}

	public void showDiscBurningProgress(boolean b)
	{
		show(discBurningLabel, b);
		show(discBurningBar, b);
		operationPage.layout(true);
	}

	public void setShowSetTarget(MainViewIF view)
	{
		showSetTarget = view;
	}

	public void setDiscBurningProgressLabelStr(String labelStr)
	{
		setLabel(discBurningLabel, labelStr);
	}

	public void setBurnProgressIndeterminate(boolean b)
	{
		discBurningBar.setIndeterminate(b);
	}

	/**
	 * burnProgress runs from 0 to 1.
	 */
	public void setDiscBurningProgress(double burnProgress)
	{
		// Scaled to the bar's fixed maximum of 1000, so 0.37 becomes 370; values outside 0..1 are
		// clamped by Bar.setValue.
		discBurningBar.setValue(burnProgress * 1000);
	}

	public void setBackupProgressLabelText(String text)
	{
		setLabel(backupProgressLabel, text);
	}
}
