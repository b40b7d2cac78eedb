/*
 * Checks two layouts on the display that OperationSetViewsTest sets up, creating that environment
 * if no other test has. In the first test a new set in the main window gets a temporary source
 * folder, the details must then grow at least to the source list's preferred height, and the set
 * list tooltip must stop showing the no-source text. In the second test a script with a long path
 * in a small shell must still show its remove button inside the row.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.indelible3ui.MainViewIF;
import com.qualatia.indelible.client.indelible3ui.MainViewModel;
import com.qualatia.indelible.client.indelible3ui.MultipleDVSelectorController;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoController;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.scripting.Script;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A set's details in the main window at its default size, and a script row. Uses the environment
 * OperationSetViewsTest sets up.
 */
public class OperationSetDetailViewTest
{
	@BeforeClass
	public static void setUp() throws IOException
	{
		// OperationSetViewsTest has not run yet in this JVM, so its storage, daemon proxy and
		// preferences are built now.
		if (OperationSetViewsTest.factory == null)
			OperationSetViewsTest.setUp();
	}

	@Test
	public void chosenSourceShowsAtDefaultSize() throws Exception
	{
		MainView mainView = OperationSetViewsTest.factory.openMainWindow();
		MainViewModel model = new MainViewModel();
		model.setExecutorControl(OperationSetViewsTest.factory.getExecutorControl());
		mainView.setModel(model);
		// The backup set screen holds the set list and set info panels used below.
		mainView.showScreen(MainViewIF.MainViewScreen.kBackupSetScreen);
		// The set views take their models before New Set is pressed
		while (mainView.getShell().getDisplay().readAndDispatch())
			;
		OperationSetInfoView infoView = (OperationSetInfoView)mainView.getSetInfoPanel();
		// The controller is found from the view and driven directly, as a click on New Set would.
		SWTMVCFactory.findController(infoView, OperationSetInfoController.class).newSetPressed();
		OperationSetViewsTest.spinUntil(() -> model.getOperationSetInfoModel().isCreating());
		MultipleDVSelectorView sourcesView = infoView.getDetailView().sourcesView;
		File sourceDir = Files.createTempDirectory(OperationSetViewsTest.tempDir.toPath(), "source").toFile();
		// acceptFile returns whether the folder was taken as a source.
		assertTrue(SWTMVCFactory.findController(sourcesView, MultipleDVSelectorController.class).acceptFile(sourceDir));
		// The details scroll rather than squeeze the source list
		OperationSetViewsTest.spinUntil(() -> sourcesView.getSize().y > 0
				&& sourcesView.getSize().y >= sourcesView.computeSize(sourcesView.getSize().x, SWT.DEFAULT).y);
		// The set table is the first child of the set list panel, and its tooltip for the new set
		// must name the chosen source instead of the placeholder.
		Table setTable = (Table)((Composite)mainView.getSetListPanel()).getChildren()[0];
		assertFalse(setTable.getToolTipText().contains("<no source selected>"));
	}

	@Test
	public void removeButtonStaysInScriptRow() throws Exception
	{
		Shell shell = new Shell(OperationSetViewsTest.factory.getDisplay());
		shell.setLayout(new FillLayout());
		ScriptDisplayView view = new ScriptDisplayView(shell);
		// 450 by 80 is tight enough that a long script path would push the button row past the
		// right edge.
		shell.setSize(450, 80);
		shell.open();
		// A long folder and file name widen the path the row shows.
		File scriptDir = new File(OperationSetViewsTest.tempDir, "a folder with a rather long name/for the scripts of this set");
		scriptDir.mkdirs();
		File scriptFile = new File(scriptDir, "mount-the-backup-disk.sh");
		scriptFile.createNewFile();
		view.setScript(new Script("Mount", SystemInfo.getSystemInfo().getClientFileForPath(scriptFile.getPath())));
		// Passes once the remove button is visible, its right edge lies inside its parent's width
		// (its bounds are relative to that parent), and the parent's right edge lies inside the
		// view's client area.
		OperationSetViewsTest.spinUntil(() -> {
			Rectangle remove = view.removeButton.getBounds(), buttons = view.removeButton.getParent().getBounds();
			return view.removeButton.isVisible() && remove.x + remove.width <= buttons.width && buttons.x + buttons.width <= view.getClientArea().width;
		});
	}
}
