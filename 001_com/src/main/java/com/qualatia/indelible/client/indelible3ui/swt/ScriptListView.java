/*
 * Lays out a list of scripts as rows in a three-column grid: a script panel, an up arrow and a
 * down arrow, followed by one empty panel spanning all three columns for adding a script.
 * setDisplayList throws away every child and rebuilds the rows from the given array, so panels
 * matches the grid from top to bottom. Each panel is bound to this list with its row index. The
 * add, remove and edit calls a panel makes come back here and go on to ScriptListController with
 * that index, and so do moves from the arrows.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.ScriptListController;
import com.qualatia.indelible.client.indelible3ui.ScriptListModel;
import com.qualatia.indelible.client.indelible3ui.ScriptListViewIF;
import com.qualatia.util.scripting.Script;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The scripts run before or after a set, in order, each with move up/down buttons, and an empty
 * panel at the end for adding one.
 */
public class ScriptListView extends Composite implements ScriptListViewIF
{
	private ScriptListController controller;
	ArrayList<SingleScriptDisplayView> panels = new ArrayList<SingleScriptDisplayView>();
	/**
	 * Index of the panel hidden by hideMember, or -1 when none is hidden.
	 */
	private int hiddenMember = -1;

	public ScriptListView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(3, false));
		controller = new ScriptListController(this);
	}

	public void setModel(ScriptListModel curModel)
	{
		controller.setModel(curModel);
	}

	public void setDisplayList(Script[] scripts)
	{
		if (isDisposed())
			return;
		// Disposes panels and arrow buttons alike; panels is then cleared so that indexes restart
		// at 0.
		for (Control child:getChildren())
			child.dispose();
		panels.clear();
		for (int scriptNum = 0; scriptNum < scripts.length; scriptNum++)
		{
			final int panelNum = scriptNum;
			SingleScriptDisplayView panel = addPanel();
			panel.setScript(scripts[scriptNum]);
			Button up = new Button(this, SWT.ARROW | SWT.UP);
			up.setEnabled(scriptNum > 0);
			// Worked numbers for the arrows: for the row at index 1, up sends dropped(1, 0) and
			// down sends dropped(1, 3). The first row's up arrow and the last script's down arrow
			// are disabled.
			up.addListener(SWT.Selection, e -> controller.dropped(panelNum, panelNum - 1));
			Button down = new Button(this, SWT.ARROW | SWT.DOWN);
			down.setEnabled(scriptNum < scripts.length - 1);
			down.addListener(SWT.Selection, e -> controller.dropped(panelNum, panelNum + 2));
		}
		addEmptyMember();
		layout(true, true);
		// The parent is laid out as well, because the row count, and with it this composite's
		// size, can change.
		getParent().layout(true, true);
	}

	private SingleScriptDisplayView addPanel()
	{
		SingleScriptDisplayView panel = new SingleScriptDisplayView(this);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The index given is the list size before the add, so it equals the panel's position in
		// panels.
		panel.setTarget(this, panels.size());
		panels.add(panel);
		return panel;
	}

	public void addEmptyMember()
	{
		SingleScriptDisplayView panel = addPanel();
		((GridData)panel.getLayoutData()).horizontalSpan = 3;
		panel.setScript(null);
	}

	public Script getScript(int targetNum)
	{
		return panels.get(targetNum).getScript();
	}

	public void hideMember(int panelNum)
	{
		// Only one panel is hidden at a time, so the previously hidden one is shown again first.
		clearHiddenMember();
		hiddenMember = panelNum;
		if (panelNum >= 0 && panelNum < panels.size())
			panels.get(panelNum).setVisible(false);
	}

	public void setDragInsertSlot(int panelNum)
	{
	}

	public void clearHiddenMember()
	{
		// Bounds and disposal are checked because setDisplayList may have rebuilt the panels since
		// this member was hidden.
		if (hiddenMember >= 0 && hiddenMember < panels.size() && !panels.get(hiddenMember).isDisposed())
			panels.get(hiddenMember).setVisible(true);
		hiddenMember = -1;
	}

	public void addSelected(int numXInsets)
	{
		controller.addSelected(numXInsets);
	}

	public void removeSelected(int numXInsets)
	{
		controller.removeSelected(numXInsets);
	}

	public void editSelected(int numXInsets)
	{
		controller.editSelected(numXInsets);
	}
}
