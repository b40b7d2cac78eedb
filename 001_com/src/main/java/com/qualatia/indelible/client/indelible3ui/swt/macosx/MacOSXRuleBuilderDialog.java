/*
 * Extends the SWT rule builder with a Finder label colour rule: an extra row with an is / is not
 * choice and a colour list. The row sits in the base dialog's extraArea. It starts hidden, is
 * hidden again on every rule type change, and appears through showFinderLabelInfo(true). Both
 * combos report to the MacOSXRuleBuilderController that createController returns.
 */
package com.qualatia.indelible.client.indelible3ui.swt.macosx;

import com.qualatia.indelible.client.indelible3ui.RuleBuilderController;
import com.qualatia.indelible.client.indelible3ui.macosx.MacOSXRuleBuilderController;
import com.qualatia.indelible.client.indelible3ui.swt.RuleBuilderDialog;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.macos.MacOSFinderColor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * The rule builder with the Finder label colour rule added as rule type 6.
 */
public class MacOSXRuleBuilderDialog extends RuleBuilderDialog
{
	private Composite finderLabelRow;
	private Combo finderLabelOperator, finderLabelColor;

	public MacOSXRuleBuilderDialog(org.eclipse.swt.widgets.Shell parent)
	{
		super(parent);
		ruleType.add(Internationalization.__("Finder label"));
		finderLabelRow = new Composite(extraArea, SWT.NONE);
		finderLabelRow.setLayout(new GridLayout(2, false));
		finderLabelOperator = new Combo(finderLabelRow, SWT.DROP_DOWN | SWT.READ_ONLY);
		finderLabelOperator.setItems(new String[]{Internationalization.__("is"), Internationalization.__("is not")});
		finderLabelOperator.select(0);
		// Sends true when "is" (index 0) is chosen and false for "is not".
		finderLabelOperator.addListener(SWT.Selection, e -> macController().finderLabelOperatorSelected(finderLabelOperator.getSelectionIndex() == 0));
		finderLabelColor = new Combo(finderLabelRow, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (MacOSFinderColor color:MacOSFinderColor.values())
			finderLabelColor.add(Internationalization.__(color.name().substring(1)));
		finderLabelColor.select(0);
		finderLabelColor.addListener(SWT.Selection, e -> macController().finderLabelColorSelected());
		showFinderLabelInfo(false);
	}

	@Override
	protected RuleBuilderController createController()
	{
		return new MacOSXRuleBuilderController(this);
	}

	private MacOSXRuleBuilderController macController()
	{
		// The cast holds as long as controller is the object createController made.
		return (MacOSXRuleBuilderController)controller;
	}

	@Override
	protected void ruleTypeChanged()
	{
		// Hides the row before the base class handles the new type.
		showFinderLabelInfo(false);
		super.ruleTypeChanged();
	}

	public void showFinderLabelInfo(boolean show)
	{
		if (show)
		{
			// Showing the row resets it to "is" and reports the current colour to the controller.
			finderLabelOperator.select(0);
			macController().finderLabelColorSelected();
		}
		show(finderLabelRow, show);
	}

	public MacOSFinderColor getSelectedColor()
	{
		return MacOSFinderColor.values()[finderLabelColor.getSelectionIndex()];
	}
}
