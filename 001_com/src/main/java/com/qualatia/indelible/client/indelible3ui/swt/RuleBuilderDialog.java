/*
 * Modal dialog for building one include/exclude rule. It has a rule type combo and one row of
 * widgets each for name, size, date, extension and parent folder rules. The controller, made by
 * the overridable createController, gets every combo and field event. It calls the show methods to
 * show the row for the chosen type, then setReturnRule and dismiss when the user finishes. open
 * returns that rule, or null when none was set. showRule loads an existing rule by choosing combo
 * items and firing their Selection listeners, so the controller reacts as it would to the user.
 * Subclasses can add rows in extraArea and change the controller or the rule type handling.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.RuleBuilderController;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderModel;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.rules.DateAfterRule;
import com.qualatia.util.rules.DateBeforeRule;
import com.qualatia.util.rules.DateExactlyRule;
import com.qualatia.util.rules.DateRule;
import com.qualatia.util.rules.DateTodayRule;
import com.qualatia.util.rules.DateWithinPeriod;
import com.qualatia.util.rules.DateWithinRule;
import com.qualatia.util.rules.ExtensionEqualsRule;
import com.qualatia.util.rules.NameContainsRule;
import com.qualatia.util.rules.NameEndsWithRule;
import com.qualatia.util.rules.NameEqualsRule;
import com.qualatia.util.rules.NameRule;
import com.qualatia.util.rules.NameStartsWithRule;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.SizeEqualsRule;
import com.qualatia.util.rules.SizeGreaterThanRule;
import com.qualatia.util.rules.SizeLessThanRule;
import com.qualatia.util.rules.SizeRule;
import com.qualatia.util.rules.SubDirectoryOfRule;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Builds one include/exclude rule. The popups' indexes are the operator enums' int values.
 */
public class RuleBuilderDialog implements RuleBuilderViewIF
{
	protected RuleBuilderController controller;
	protected RuleBuilderModel model;
	protected Shell shell;
	/** Rows a subclass adds for its own rule types go here, above the buttons. */
	protected Composite extraArea;
	protected Combo ruleType, nameOperator, sizeOperator, dateOperator, datePeriod, extensionOperator, parentOperator;
	/**
	 * Package-private so code in this package can read and fill these fields directly.
	 */
	Text nameText, kbText, extensionText, parentText;
	Button addButton, cancelButton;
	private Composite nameRow, sizeRow, dateRow, extensionRow, parentRow;
	private DaySelectorView daySelector;
	/**
	 * Null until the controller calls setReturnRule, so a cancelled dialog returns null.
	 */
	private Rule returnRule;
	/** The rule classes in the order of the name, size and date operators */
	private static final List<Class<?>> kNameRules = Arrays.asList(NameContainsRule.class, NameStartsWithRule.class, NameEndsWithRule.class, NameEqualsRule.class),
			kSizeRules = Arrays.asList(SizeEqualsRule.class, SizeLessThanRule.class, SizeGreaterThanRule.class),
			kDateRules = Arrays.asList(DateTodayRule.class, DateWithinRule.class, DateBeforeRule.class, DateAfterRule.class, DateExactlyRule.class);

	public RuleBuilderDialog(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Internationalization.__("Add Rule"));
		// Lets the dialog be got back from its shell with getData.
		shell.setData(this);
		shell.setLayout(new GridLayout(1, false));
		// The controller is made before any widget. A subclass override runs during this
		// constructor, before the subclass's own field initializers.
		controller = createController();
		ruleType = TimeSelectorView.combo(shell);
		// Item order must follow RuleType's int values, because getRuleTypeSelected maps the
		// selection index through getEnumForInt.
		ruleType.setItems(new String[]{Internationalization.__("Name"), Internationalization.__("Size"),
				Internationalization.__("Date modified"), Internationalization.__("Date created"),
				Internationalization.__("Extension"), Internationalization.__("Parent folder")});
		ruleType.addListener(SWT.Selection, e -> ruleTypeChanged());

		// Two columns: the operator combo and the name text field.
		nameRow = row(2);
		nameOperator = operator(nameRow, Internationalization.__("contains"), Internationalization.__("starts with"),
				Internationalization.__("ends with"), Internationalization.__("is"));
		nameOperator.addListener(SWT.Selection, e -> controller.nameOperatorSelected());
		nameText = field(nameRow, "name");

		// Three columns: the operator, the size field and a KB label.
		sizeRow = row(3);
		sizeOperator = operator(sizeRow, Internationalization.__("equals"), Internationalization.__("is less than"),
				Internationalization.__("is greater than"));
		sizeOperator.addListener(SWT.Selection, e -> controller.sizeOperatorSelected());
		kbText = field(sizeRow, "kb");
		new Label(sizeRow, SWT.NONE).setText(Internationalization.__("KB"));

		// Three columns: the operator, the period combo and the day selector; the controller shows
		// only the parts the chosen operator needs.
		dateRow = row(3);
		dateOperator = operator(dateRow, Internationalization.__("is today"), Internationalization.__("is within the last"),
				Internationalization.__("is before"), Internationalization.__("is after"), Internationalization.__("is exactly"));
		dateOperator.addListener(SWT.Selection, e -> controller.dateOperatorSelected());
		datePeriod = TimeSelectorView.combo(dateRow);
		// Periods are added in enum order, so a selection index equals the period's ordinal;
		// getDatePeriodSelected and showRule both rely on this.
		for (DateWithinPeriod period:DateWithinPeriod.values())
			datePeriod.add(Internationalization.__(period.toString()));
		datePeriod.select(0);
		datePeriod.addListener(SWT.Selection, e -> controller.datePeriodSelected());
		daySelector = new DaySelectorView(dateRow);

		extensionRow = row(2);
		extensionOperator = operator(extensionRow, Internationalization.__("is"), Internationalization.__("is not"));
		extensionOperator.addListener(SWT.Selection, e -> controller.extensionOperatorSelected());
		extensionText = field(extensionRow, "extension");

		parentRow = row(3);
		parentOperator = operator(parentRow, Internationalization.__("is"), Internationalization.__("is not"));
		parentOperator.addListener(SWT.Selection, e -> controller.parentOperatorSelected());
		// Read-only, so the path is set only through Choose... or showRule, both of which go
		// through setParent.
		parentText = new Text(parentRow, SWT.BORDER | SWT.READ_ONLY);
		parentText.setLayoutData(new GridData(250, SWT.DEFAULT));
		SWTWidgets.button(parentRow, Internationalization.__("Choose..."), () -> chooseParent());

		// Created before the button row, so rows a subclass adds here sit above the buttons.
		extraArea = new Composite(shell, SWT.NONE);
		extraArea.setLayout(new GridLayout(1, false));
		Composite buttons = SWTWidgets.buttonRow(shell, 1);
		cancelButton = SWTWidgets.button(buttons, Internationalization.__("Cancel"), () -> controller.cancelButtonPressed());
		addButton = SWTWidgets.button(buttons, Internationalization.__("Add"), () -> controller.addButtonPressed());
		shell.setDefaultButton(addButton);
	}

	protected RuleBuilderController createController()
	{
		return new RuleBuilderController(this);
	}

	protected void ruleTypeChanged()
	{
		controller.ruleTypeSelected();
	}

	private Composite row(int columns)
	{
		Composite row = new Composite(shell, SWT.NONE);
		row.setLayout(new GridLayout(columns, false));
		return row;
	}

	static Combo operator(Composite row, String... items)
	{
		Combo combo = TimeSelectorView.combo(row);
		combo.setItems(items);
		combo.select(0);
		return combo;
	}

	/**
	 * A text field that reports becoming empty or getting text to the controller.
	 */
	private Text field(Composite row, final String fieldName)
	{
		final Text text = new Text(row, SWT.BORDER);
		text.setLayoutData(new GridData(200, SWT.DEFAULT));
		// Reports on every change: fieldEmpty when the field becomes empty, otherwise textEntered
		// with the full current text.
		text.addListener(SWT.Modify, e ->
		{
			if (text.getText().length() == 0)
				controller.fieldEmpty(fieldName);
			else
				controller.textEntered(fieldName, text.getText());
		});
		return text;
	}

	private void chooseParent()
	{
		DirectoryDialog chooser = new DirectoryDialog(shell);
		chooser.setText(Internationalization.__("Choose the parent folder"));
		String path = chooser.open();
		// A null path means the user cancelled the chooser; the model and the shown path stay as
		// they were.
		if (path == null)
			return;
		setParent(path);
	}

	private void setParent(String path)
	{
		try
		{
			// The model is set before the text, so when the path cannot become a client file, the
			// text keeps its old value and the failure is logged and shown in an alert.
			model.setParentFile(SystemInfo.getSystemInfo().getClientFileForPath(path));
			parentText.setText(path);
		}
		catch (Exception e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not use {0} as parent folder", path), e);
			SWTMVCFactory.getMVCFactory().runErrorAlert(Internationalization.__("Parent folder"), e.getMessage());
		}
	}

	private static void choose(Combo combo, int index)
	{
		combo.select(index);
		// SWT's select does not send a Selection event, so the listeners are fired here to let the
		// controller react as it would to a user choice.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Shows a rule to edit: its type, operator and values are chosen as the user would choose them.
	 */
	void showRule(Rule rule)
	{
		if (rule instanceof ExtensionEqualsRule)
		{
			// The rule type is chosen before the operator, so that type's listener has already run
			// when the operator's listener fires.
			choose(ruleType, RuleType.kExtensionTypeSelected.getIntValue());
			choose(extensionOperator, (((ExtensionEqualsRule)rule).isIs() ? ExtensionOperator.kExtensionIsOperator : ExtensionOperator.kExtensionIsNotOperator).getIntValue());
			extensionText.setText(((ExtensionEqualsRule)rule).getPattern());
		}
		else if (kNameRules.contains(rule.getClass()))
		{
			choose(ruleType, RuleType.kNameTypeSelected.getIntValue());
			// Matching is on the exact class: indexOf gives the operator index, so
			// NameEndsWithRule is 2, the "ends with" item.
			choose(nameOperator, kNameRules.indexOf(rule.getClass()));
			nameText.setText(((NameRule)rule).getPattern());
		}
		else if (kSizeRules.contains(rule.getClass()))
		{
			choose(ruleType, RuleType.kSizeTypeSelected.getIntValue());
			choose(sizeOperator, kSizeRules.indexOf(rule.getClass()));
			kbText.setText(String.valueOf(((SizeRule)rule).getKBSize()));
		}
		else if (kDateRules.contains(rule.getClass()))
		{
			// The rule's date type decides between the Date created and Date modified types.
			choose(ruleType, (((DateRule)rule).getDateType() == DateRule.kCreationDate ? RuleType.kDateCreatedTypeSelected : RuleType.kDateModifiedTypeSelected).getIntValue());
			choose(dateOperator, kDateRules.indexOf(rule.getClass()));
			// A within rule selects its period by ordinal; before, after and exactly rules put
			// their day into the day selector's model; a today rule needs no value.
			if (rule instanceof DateWithinRule)
				choose(datePeriod, ((DateWithinRule)rule).getPeriod().ordinal());
			else if (rule instanceof DateBeforeRule)
				model.getDaySelectorModel().setDate(((DateBeforeRule)rule).getDay());
			else if (rule instanceof DateAfterRule)
				model.getDaySelectorModel().setDate(((DateAfterRule)rule).getDay());
			else if (rule instanceof DateExactlyRule)
				model.getDaySelectorModel().setDate(((DateExactlyRule)rule).getDay());
		}
		else if (rule instanceof SubDirectoryOfRule)
		{
			choose(ruleType, RuleType.kParentTypeSelected.getIntValue());
			choose(parentOperator, (((SubDirectoryOfRule)rule).isSubDirectory() ? ParentOperator.kParentIsOperator : ParentOperator.kParentIsNotOperator).getIntValue());
			// The path goes through setParent, so one that cannot be used brings up an error
			// alert.
			setParent(((SubDirectoryOfRule)rule).getDirectoryPath());
		}
	}

	/**
	 * Runs the dialog modally; returns the rule built, or null when cancelled.
	 */
	public Rule open()
	{
		shell.pack();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return returnRule;
	}

	protected void show(Control row, boolean show)
	{
		TimeSelectorView.showControl(row, show);
		// The shell is packed again only while it is showing; before it is shown, the pack in open
		// sizes it.
		if (shell.isVisible())
			shell.pack();
	}

	public void setReturnRule(Rule rule)
	{
		returnRule = rule;
	}

	public void dismiss()
	{
		shell.dispose();
	}

	public void showDateInfo(boolean showDateInfo)
	{
		show(dateRow, showDateInfo);
	}

	public void showExtensionInfo(boolean showExtensionInfo)
	{
		show(extensionRow, showExtensionInfo);
	}

	public void showNameInfo(boolean showNameInfo)
	{
		show(nameRow, showNameInfo);
	}

	public void showSizeInfo(boolean showSizeInfo)
	{
		show(sizeRow, showSizeInfo);
	}

	public void showParentInfo(boolean showParentInfo)
	{
		if (showParentInfo)
			parentText.setText("");
		show(parentRow, showParentInfo);
	}

	public void showPeriodPopup(boolean showPeriod)
	{
		show(datePeriod, showPeriod);
		// The popup always shows a period, so the model takes the one shown
		if (showPeriod)
			controller.datePeriodSelected();
	}

	public void showDaySelector(boolean dateInfo)
	{
		show(daySelector, dateInfo);
	}

	/**
	 * Starts the dialog on an empty rule of the given type.
	 */
	public void setModel(RuleBuilderModel newModel, RuleType ruleTypeSelected)
	{
		model = newModel;
		daySelector.setModel(model.getDaySelectorModel());
		controller.setModel(model, ruleTypeSelected);
		// The controller gets the model and the starting type before reset is called.
		controller.reset();
		// For the name type nothing more happens here. Any other type is selected in the combo,
		// and ruleTypeChanged tells the controller about it.
		if (ruleTypeSelected != RuleType.kNameTypeSelected)
		{
			setRuleTypeSelected(ruleTypeSelected);
			ruleTypeChanged();
		}
	}

	public void setDateOperator(DateOperator dateOperatorSelected)
	{
		TimeSelectorView.select(dateOperator, dateOperatorSelected.getIntValue());
	}

	public void setKBString(String kbString)
	{
		kbText.setText(kbString);
	}

	public void setNameInfo(String nameInfo)
	{
		nameText.setText(nameInfo);
	}

	public void setExtensionOperator(ExtensionOperator isOperator)
	{
		TimeSelectorView.select(extensionOperator, isOperator.getIntValue());
	}

	public void setExtensionInfo(String extensionInfo)
	{
		extensionText.setText(extensionInfo);
	}

	public void setNameOperator(NameOperator nameOperatorSelected)
	{
		TimeSelectorView.select(nameOperator, nameOperatorSelected.getIntValue());
	}

	public void setSizeOperator(SizeOperator sizeOperatorSelected)
	{
		TimeSelectorView.select(sizeOperator, sizeOperatorSelected.getIntValue());
	}

	public void setRuleTypeSelected(RuleType ruleTypeSelected)
	{
		TimeSelectorView.select(ruleType, ruleTypeSelected.getIntValue());
	}

	public void setParentOperator(ParentOperator parentOperatorSelected)
	{
		TimeSelectorView.select(parentOperator, parentOperatorSelected.getIntValue());
	}

	public RuleType getRuleTypeSelected()
	{
		// The combo index becomes a RuleType through getEnumForInt, which depends on the item
		// order set in the constructor.
		return RuleType.getEnumForInt(ruleType.getSelectionIndex());
	}

	public String getNameInfo()
	{
		return nameText.getText();
	}

	public DateWithinPeriod getDatePeriodSelected()
	{
		// The index is used directly into values(), which matches because the items were added in
		// enum order.
		return DateWithinPeriod.values()[datePeriod.getSelectionIndex()];
	}

	public String getExtensionInfo()
	{
		return extensionText.getText();
	}

	public DateOperator getDateOperatorSelected()
	{
		return DateOperator.getEnumForInt(dateOperator.getSelectionIndex());
	}

	public NameOperator getNameOperatorSelected()
	{
		return NameOperator.getEnumForInt(nameOperator.getSelectionIndex());
	}

	public String getKBString()
	{
		return kbText.getText();
	}

	public SizeOperator getSizeOperator()
	{
		return SizeOperator.getEnumForInt(sizeOperator.getSelectionIndex());
	}

	public ExtensionOperator getExtensionOperatorSelected()
	{
		return ExtensionOperator.getEnumForInt(extensionOperator.getSelectionIndex());
	}

	public ParentOperator getParentOperatorSelected()
	{
		return ParentOperator.getEnumForInt(parentOperator.getSelectionIndex());
	}

	public void enableAddButton(boolean enable)
	{
		// The button may already be disposed, for example after dismiss, so it is left alone then.
		if (!addButton.isDisposed())
			addButton.setEnabled(enable);
	}
}
