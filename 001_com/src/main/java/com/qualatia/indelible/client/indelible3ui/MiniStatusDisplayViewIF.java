/*
 * Declares the operations a compact status view takes: binding to a MiniStatusDisplayModel,
 * switching among that model's display modes, and setting texts, progress values, visibility and
 * button states. Many setters come in pairs suffixed 1 and 2 for two parallel lines of progress
 * text.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface MiniStatusDisplayViewIF
{

	public abstract void setModel(MiniStatusDisplayModel model);
	/**
	 * Takes one of kInitializing, kIdle or kOperationInProgress from
	 * MiniStatusDisplayModel.MiniStatusDisplayMode.
	 */
	public abstract void setDisplayMode(MiniStatusDisplayModel.MiniStatusDisplayMode miniStatusDisplayMode);
	public abstract void setInitializingMessage(String text);
	public abstract void showProgressBar(boolean show);
	public abstract void setMiniProgressBarIndeterminate(
			boolean isIndeterminate);
	/**
	 * The maximum and the current value are both passed as doubles.
	 */
	public abstract void setMiniProgressBarMaxValue(double maxValue);
	public abstract void setMiniProgressbarValue(double progressBarValue);
	public abstract void idleScrollTo(String scrollTo);
	public abstract void setExecutingSetName(String executingSetName);
	public abstract void showFileProgress1(boolean visible);
	public abstract void showFileProgress2(boolean visible);
	public abstract void setPathname1(String pathname);
	public abstract void setActionProgressLabel1(String actionProgressLabel1);
	public abstract void setFileProgress1(String fileProgress1);
	public abstract void setFileProgress2(String fileProgress2);
	public abstract void setCurrentFileOfInfo1(String currentFileOfInfo1);
	public abstract void setActionString1(String actionString1);
	public abstract void setActionLabel1(String actionLabelText);
	public abstract void setPathname2(String date);
	public abstract void setActionProgressLabel2(String actionProgressLabel2);
	public abstract void setCurrentFileOfInfo2(
			String currentFileOfInfo2);
	public abstract void setActionString2(String actionString2);
	public abstract void setActionLabel2(String actionLabelText2);
	public abstract void setScanningAndBackingUp(boolean scanningAndBackingUp);
	public abstract void updateProgressBar();
	public abstract void setIndeterminate(boolean b);
	public abstract void setCurFileNum1(int curFileNum1);
	public abstract void setTotalFiles1(int totalFiles1);
	public abstract void showPauseButton();
	public abstract void enableButtons(boolean enabled);
	public abstract void showDiscBurningProgress(boolean b);
	public abstract void enablePauseButton(boolean b);
	public abstract void showRunButton();
	public abstract void setShowSetTarget(MainViewIF view);
	public abstract void setDiscBurningProgressLabelStr(String labelStr);
	public abstract void setBurnProgressIndeterminate(boolean b);
	/**
	 * Takes a double, the same type that MiniStatusDisplayModel.getBurnProgress returns.
	 */
	public abstract void setDiscBurningProgress(double burnProgress);
	public abstract void setBackupProgressLabelText(String backupProgressLabelStr);
}
