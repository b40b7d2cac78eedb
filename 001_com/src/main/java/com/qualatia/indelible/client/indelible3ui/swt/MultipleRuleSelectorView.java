/*
 * Shows one list of rules as text with Add, Edit and Remove buttons, and runs the rule builder
 * dialog for them. Button presses go to a MultipleRuleSelectorController, which asks for a rule
 * through showRuleBuilderDialog and pushes the resulting list back through setRules. Edit is built
 * from the controller's add and remove calls, with editRule carrying the selected rule into the
 * builder for the length of one add.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.MultipleRuleSelectorController;
import com.qualatia.indelible.client.indelible3ui.MultipleRuleSelectorModel;
import com.qualatia.indelible.client.indelible3ui.MultipleRuleSelectorViewIF;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderModel;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderViewIF;
import com.qualatia.indelible.client.indelible3ui.macosx.MacOSXRuleBuilderModel;
import com.qualatia.indelible.client.indelible3ui.swt.macosx.MacOSXRuleBuilderDialog;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.rules.Rule;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * One list of rules (include or exclude) with add and remove.
 */
public class MultipleRuleSelectorView extends Composite implements MultipleRuleSelectorViewIF
{
	private MultipleRuleSelectorController controller;
	private MultipleRuleSelectorModel model;
	private RuleBuilderModel macRuleBuilderModel;
	/**
	 * Non-null only while editSelected's add call is running; showRuleBuilderDialog uses it to
	 * open the builder on that rule.
	 */
	private Rule editRule;
	List rules;
	Button addButton, editButton, removeButton;

	public MultipleRuleSelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		controller = new MultipleRuleSelectorController(this);
		rules = new List(this, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3);
		listData.heightHint = 70;
		listData.widthHint = 300;
		rules.setLayoutData(listData);
		rules.addListener(SWT.Selection, e -> enableButtons());
		rules.addListener(SWT.DefaultSelection, e -> editSelected());
		addButton = new Button(this, SWT.PUSH);
		addButton.setText(Internationalization.__("Add..."));
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		// Add passes the current item count as its position.
		addButton.addListener(SWT.Selection, e -> controller.addPressed(rules.getItemCount()));
		editButton = new Button(this, SWT.PUSH);
		editButton.setText(Internationalization.__("Edit..."));
		editButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		editButton.addListener(SWT.Selection, e -> editSelected());
		removeButton = new Button(this, SWT.PUSH);
		removeButton.setText(Internationalization.__("Remove"));
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		removeButton.addListener(SWT.Selection, e ->
		{
			if (rules.getSelectionIndex() >= 0)
				controller.removePressed(rules.getSelectionIndex());
		});
		// Edit and Remove need a selection, so both start disabled and are updated on each
		// selection change and each setRules.
		enableButtons();
	}

	private void enableButtons()
	{
		editButton.setEnabled(rules.getSelectionIndex() >= 0);
		removeButton.setEnabled(rules.getSelectionIndex() >= 0);
	}

	/**
	 * The rule builder starts on the selected rule; the rule it builds takes the selected rule's place.
	 */
	private void editSelected()
	{
		int ruleNum = rules.getSelectionIndex();
		if (ruleNum < 0)
			return;
		// Example: with 5 rules and the third selected, a builder that returns a rule makes the
		// count 6, and the entry at index 2 is then removed; if the count stays 5, nothing is
		// removed. editRule is cleared before that check, so later Add presses open an empty
		// builder.
		int numRules = model.getNumRules();
		editRule = model.getRule(ruleNum);
		controller.addPressed(ruleNum);
		editRule = null;
		if (model.getNumRules() > numRules)
			controller.removePressed(ruleNum);
	}

	public void setModel(MultipleRuleSelectorModel newModel)
	{
		model = newModel;
		controller.setModel(model);
	}

	public Rule showRuleBuilderDialog()
	{
		if (SystemInfo.getSystemInfo().getOSType() == OSType.kMacOSX)
		{
			// The Mac model is created once and kept, so later opens of the Mac builder reuse it.
			if (macRuleBuilderModel == null)
				macRuleBuilderModel = new MacOSXRuleBuilderModel();
			MacOSXRuleBuilderDialog macDialog = new MacOSXRuleBuilderDialog(getShell());
			macDialog.setModel(macRuleBuilderModel, RuleBuilderViewIF.RuleType.kNameTypeSelected);
			return macDialog.open();
		}
		RuleBuilderDialog dialog = new RuleBuilderDialog(getShell());
		dialog.setModel(model.getRuleBuilderModel(), RuleBuilderViewIF.RuleType.kNameTypeSelected);
		if (editRule != null)
			dialog.showRule(editRule);
		return dialog.open();
	}

	public void setRules(Rule[] newRules)
	{
		// Updates that arrive after the list is disposed are dropped.
		if (rules.isDisposed())
			return;
		String [] items = new String[newRules.length];
		for (int ruleNum = 0; ruleNum < newRules.length; ruleNum++)
			items[ruleNum] = String.valueOf(newRules[ruleNum]);
		rules.setItems(items);
		enableButtons();
	}

	/**
	 * setRules has already shown the same rules.
	 */
	public void getRules(Rule[] currentRules)
	{
	}
}
