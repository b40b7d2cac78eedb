/*
 * Declares what the export progress dialog must offer: opening, taking a model, showing the
 * destination path and the progress counts, and closing.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface LogFileExportProgressDialogIF {

	public abstract Object open();

	public abstract void setModel(LogFileExportModel model);

	public abstract void setExportTo(String savePath);

	public abstract void setProgress(long current, long total);

	public abstract void dismiss();

}
