/*
 * Runs a modal dialog while a destination's inventory is read. It shows a bar scaled to 0 to 1000,
 * a parsed/total byte label and a Stop button that goes to InventoryParseProgressController. open
 * has the controller start before packing and entering the modal loop. Progress updates and
 * dismissal are posted with asyncExec, and each re-checks disposal when it runs because the shell
 * may be gone by then.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.InventoryParseProgressController;
import com.qualatia.indelible.client.indelible3ui.InventoryParseProgressModel;
import com.qualatia.indelible.client.indelible3ui.InventoryParseProgressViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows how far reading a destination's inventory has got, with an abort button. The loading
 * thread reports progress, so the widgets are updated through the display.
 */
public class InventoryParseProgressView implements InventoryParseProgressViewIF
{
	private InventoryParseProgressController controller;
	private Shell shell;
	private ProgressBar progressBar;
	private Label bytesLabel;
	/**
	 * volatile makes a total stored by the caller's thread visible to the runnable running on the
	 * display thread.
	 */
	private volatile long bytesToParse;

	public InventoryParseProgressView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(__("Reading Backup Information"));
		shell.setLayout(new GridLayout(1, false));
		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		// A maximum of 1000 makes the bar position parts per thousand of the total.
		progressBar.setMaximum(1000);
		GridData barData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		barData.widthHint = 320;
		progressBar.setLayoutData(barData);
		bytesLabel = new Label(shell, SWT.NONE);
		bytesLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button abortButton = new Button(shell, SWT.PUSH);
		abortButton.setText(__("Stop"));
		abortButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		abortButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				controller.abortButtonPressed();
			}
		});
		// The abort listener reads the controller only when pressed, after it is assigned here.
		controller = new InventoryParseProgressController(this);
	}

	/**
	 * Starts loading and runs the dialog until loading ends or is stopped.
	 */
	public void open()
	{
		controller.show();
		shell.pack();
		// The modal loop is skipped if the shell was disposed while controller.show ran.
		if (!shell.isDisposed())
			SWTMVCFactory.getMVCFactory().runModal(shell);
	}

	private void onDisplay(Runnable runnable)
	{
		// Checks disposal before posting, because getDisplay on a disposed shell throws.
		if (!shell.isDisposed())
			shell.getDisplay().asyncExec(runnable);
	}

	public void setProgressValue(final long bytesParsed)
	{
		onDisplay(new Runnable()
		{
			public void run()
			{
				if (shell.isDisposed())
					return;
				// Example: 250,000,000 of 1,000,000,000 bytes gives 250,000,000 * 1000 /
				// 1,000,000,000 = 250, a quarter bar; a total of zero shows an empty bar instead
				// of dividing by zero.
				progressBar.setSelection(bytesToParse > 0 ? (int)(bytesParsed * 1000 / bytesToParse) : 0);
				bytesLabel.setText(SWTMVCFactory.getMVCFactory().formatFileSize(bytesParsed) + " / "
						+ SWTMVCFactory.getMVCFactory().formatFileSize(bytesToParse));
			}
		});
	}

	public void setModel(InventoryParseProgressModel ipModel)
	{
		controller.setModel(ipModel);
	}

	public void setBytesToBeParsed(long bytesToParse)
	{
		// Only stores the total; the bar and label change on the next setProgressValue.
		this.bytesToParse = bytesToParse;
	}

	public void dismiss()
	{
		// Disposal is posted rather than done at once, so the modal loop ends only after earlier
		// queued updates have run.
		onDisplay(new Runnable()
		{
			public void run()
			{
				if (!shell.isDisposed())
					shell.dispose();
			}
		});
	}
}
