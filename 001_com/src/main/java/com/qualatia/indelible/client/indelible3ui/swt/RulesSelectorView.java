/*
 * Builds a one-column panel with a label and a rule selector for excluded files and folders, then
 * a label and a rule selector for included ones. Both selectors fill the panel and share its extra
 * space. setModel gives the whole model to the controller and each selector its own part.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.RulesSelectorController;
import com.qualatia.indelible.client.indelible3ui.RulesSelectorModel;
import com.qualatia.indelible.client.indelible3ui.RulesSelectorViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A set's exclude and include rules.
 */
public class RulesSelectorView extends Composite implements RulesSelectorViewIF
{
	private RulesSelectorController controller;
	/**
	 * Package-private, so other views in this package can reach the two selectors directly.
	 */
	MultipleRuleSelectorView excludeRules, includeRules;

	public RulesSelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		// The controller is created before any child widget. Children are then added in display
		// order: label, exclude selector, label, include selector.
		controller = new RulesSelectorController(this);
		new Label(this, SWT.NONE).setText(Internationalization.__("Exclude files and folders that match:"));
		excludeRules = new MultipleRuleSelectorView(this);
		excludeRules.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(this, SWT.NONE).setText(Internationalization.__("Only include files and folders that match (unless excluded above):"));
		includeRules = new MultipleRuleSelectorView(this);
		includeRules.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	public void setModel(RulesSelectorModel model)
	{
		// The model must not be null: its sub-models are read right after the controller gets it.
		controller.setModel(model);
		excludeRules.setModel(model.getExcludeRulesModel());
		includeRules.setModel(model.getIncludeRulesModel());
	}
}
