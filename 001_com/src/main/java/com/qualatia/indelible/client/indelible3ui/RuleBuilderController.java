/*
 * Sits between a rule-building dialog and a RuleBuilderModel. Each user event reads the relevant
 * control from the view, maps the chosen operator to one of the model's integer rule-type
 * constants, and shows or hides control groups. setModel must be called before the other handlers.
 * It links the model's parent-file property to the add button and shows the group for the starting
 * rule type. Pressing add copies the name, size and extension text into the model, asks it for a
 * Rule, gives that to the view and dismisses it; cancel returns null instead. Text-field
 * notifications turn the add button on or off depending on whether the field has text.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.indelible3ui.RuleBuilderViewIF.DateOperator;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderViewIF.ExtensionOperator;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderViewIF.NameOperator;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderViewIF.ParentOperator;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderViewIF.RuleType;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderViewIF.SizeOperator;
import com.qualatia.util.FileList;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.Date;

import org.apache.log4j.Logger;

public class RuleBuilderController implements TextEmptyFullNotificationIF
{
	/**
	 * Set once in the constructor and used by every handler.
	 */
	protected RuleBuilderViewIF view;
		
	/**
	 * Null until setModel is called; reset is the only handler that checks for null before using
	 * it.
	 */
	protected RuleBuilderModel model;
	
	public RuleBuilderController(RuleBuilderViewIF inView)
	{
		view = inView;
	}
	
	/**
	 * Copies all three text inputs whatever rule type is selected, because the model uses its
	 * ruleType to pick which one getRule reads and ignores the rest. If ruleType matches no model
	 * constant, getRule returns null and that null becomes the return rule.
	 */
	public void addButtonPressed()
	{
		model.setNameString(view.getNameInfo());
		model.setKBString(view.getKBString());
		model.setExtension(view.getExtensionInfo());
		view.setReturnRule(model.getRule());
		view.dismiss();
	}
	
	public void cancelButtonPressed()
	{
		view.setReturnRule(null);
		view.dismiss();
	}
	
	/**
	 * Both date sub-controls are hidden first so only the one the new operator needs reappears:
	 * before, after and exactly show the day selector, within shows the period popup, and today
	 * shows neither. If the selected rule type is neither date type, the model's rule type is left
	 * unchanged. Example: created-date with kDateBefore sets kCreateDateIsBefore, which is 19.
	 */
	public void dateOperatorSelected()
	{
		hideDateControls();
		switch (view.getDateOperatorSelected())
		{
		case kDateAfter:
			if (view.getRuleTypeSelected() == RuleType.kDateCreatedTypeSelected)
				model.setRuleType(RuleBuilderModel.kCreateDateIsAfter);
			if (view.getRuleTypeSelected() == RuleType.kDateModifiedTypeSelected)
				model.setRuleType(RuleBuilderModel.kModDateIsAfter);
			view.showDaySelector(true);
			break;
		case kDateBefore:
			if (view.getRuleTypeSelected() == RuleType.kDateCreatedTypeSelected)
				model.setRuleType(RuleBuilderModel.kCreateDateIsBefore);
			if (view.getRuleTypeSelected() == RuleType.kDateModifiedTypeSelected)
				model.setRuleType(RuleBuilderModel.kModDateIsBefore);
			view.showDaySelector(true);
			break;
		case kDateIsExactly:
			if (view.getRuleTypeSelected() == RuleType.kDateCreatedTypeSelected)
				model.setRuleType(RuleBuilderModel.kCreateDateIsExactly);
			if (view.getRuleTypeSelected() == RuleType.kDateModifiedTypeSelected)
				model.setRuleType(RuleBuilderModel.kModDateIsExactly);
			view.showDaySelector(true);
			break;
		// Today needs no further input, so both sub-controls stay hidden.
		case kDateToday:
			if (view.getRuleTypeSelected() == RuleType.kDateCreatedTypeSelected)
				model.setRuleType(RuleBuilderModel.kCreateDateIsToday);
			if (view.getRuleTypeSelected() == RuleType.kDateModifiedTypeSelected)
				model.setRuleType(RuleBuilderModel.kModDateIsToday);
			break;
		case kDateWithin:
			if (view.getRuleTypeSelected() == RuleType.kDateCreatedTypeSelected)
				model.setRuleType(RuleBuilderModel.kCreateDateIsWithin);
			if (view.getRuleTypeSelected() == RuleType.kDateModifiedTypeSelected)
				model.setRuleType(RuleBuilderModel.kModDateIsWithin);
			view.showPeriodPopup(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Choosing a period is what completes a within rule, so the add button is enabled only at this
	 * point.
	 */
	public void datePeriodSelected()
	{
		model.setDatePeriod(view.getDatePeriodSelected());
		view.enableAddButton(true);
	}
	
	/**
	 * Any operator other than kExtensionIsOperator maps to the is-not rule.
	 */
	public void extensionOperatorSelected()
	{
		if (view.getExtensionOperatorSelected() == ExtensionOperator.kExtensionIsOperator)
			model.setRuleType(RuleBuilderModel.kExtensionIsRule);
		else
			model.setRuleType(RuleBuilderModel.kExtensionIsNotRule);
	}
	
	public void nameOperatorSelected()
	{
		NameOperator nameOperatorSelected = view.getNameOperatorSelected();
		switch (nameOperatorSelected)
		{
		case kNameEndsWithOperator:
			model.setRuleType(RuleBuilderModel.kNameEndsWithRule);
			break;
		case kNameIsOperator:
			model.setRuleType(RuleBuilderModel.kNameEqualsRule);
			break;
		case kNameContainsOperator:
			model.setRuleType(RuleBuilderModel.kNameContainsRule);
			break;
		case kNameStartsWithOperator:
			model.setRuleType(RuleBuilderModel.kNameStartsWithRule);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the model's rule type to the default operator of the newly chosen category. Date types
	 * enable add at once because their default is the today rule, which needs no input. The other
	 * types disable add until text or a parent is supplied.
	 */
	public void ruleTypeSelected()
	{
		hideAll();
		switch (view.getRuleTypeSelected())
		{
		case kDateCreatedTypeSelected:
			view.showDateInfo(true);
			model.setRuleType(RuleBuilderModel.kCreateDateIsToday);
			view.enableAddButton(true);
			break;
		case kDateModifiedTypeSelected:
			view.showDateInfo(true);
			model.setRuleType(RuleBuilderModel.kModDateIsToday);
			view.enableAddButton(true);
			break;
		case kExtensionTypeSelected:
			view.showExtensionInfo(true);
			// Unlike name and size, the extension operator is not reset here; the model follows
			// whatever the operator popup still shows.
			if (view.getExtensionOperatorSelected() == ExtensionOperator.kExtensionIsOperator)
				model.setRuleType(RuleBuilderModel.kExtensionIsRule);
			else
				model.setRuleType(RuleBuilderModel.kExtensionIsNotRule);
			model.setExtension("");
			view.setExtensionInfo("");
			view.enableAddButton(false);
			break;
		case kNameTypeSelected:
			view.showNameInfo(true);
			view.setNameOperator(NameOperator.kNameContainsOperator);
			model.setRuleType(RuleBuilderModel.kNameContainsRule);
			view.setNameInfo("");
			model.setNameString("");
			view.enableAddButton(false);
			break;
		case kSizeTypeSelected:
			view.showSizeInfo(true);
			view.setSizeOperator(SizeOperator.kSizeEqualsOperator);
			model.setRuleType(RuleBuilderModel.kSizeEqualsRule);
			// The view field is cleared while the model receives "0", so setKBString parses it to
			// a size of 0 rather than falling back on a parse failure.
			view.setKBString("");
			model.setKBString("0");
			view.enableAddButton(false);
			break;
		case kParentTypeSelected:
			view.showParentInfo(true);
			view.setParentOperator(ParentOperator.kParentIsOperator);
			model.setRuleType(RuleBuilderModel.kParentDirIsRule);
			// A veto from the parent selector is logged, and the branch still goes on to disable
			// add.
			try
			{
				model.setParentFile(null);
			} catch (PropertyVetoException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			view.enableAddButton(false);
			break;
		default:
			break;
		}
	}
	
	public void sizeOperatorSelected()
	{
		SizeOperator sizeOperator = view.getSizeOperator();
		switch (sizeOperator)
		{
		case kSizeEqualsOperator:
			model.setRuleType(RuleBuilderModel.kSizeEqualsRule);
			break;
		case kSizeGreaterThanOperator:
			model.setRuleType(RuleBuilderModel.kSizeGreaterThanRule);
			break;
		case kSizeLessThanOperator:
			model.setRuleType(RuleBuilderModel.kSizeLessThanRule);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the view and model to the name-contains default. The model block is skipped when no
	 * model has been set yet, so reset is safe to call before setModel.
	 */
	public void reset()
	{
		view.setRuleTypeSelected(RuleType.kNameTypeSelected);
		if (model != null)
		{
			model.setRuleType(RuleBuilderModel.kNameContainsRule);
			// The day selector is set to the current moment.
			model.getDaySelectorModel().setDate(new Date());
			model.setExtension("");
			model.setKBString("0");
			model.setNameString("");
			try
			{
				model.setParentFile(null);
			} catch (PropertyVetoException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}

		// All groups are hidden first, so after showNameInfo below only the name group is visible.
		hideAll();
		view.setNameOperator(NameOperator.kNameContainsOperator);
		view.setNameInfo("");
		view.setKBString("");
		view.setExtensionOperator(ExtensionOperator.kExtensionIsOperator);
		view.setExtensionInfo("");
		view.showNameInfo(true);
		view.setParentOperator(ParentOperator.kParentIsOperator);
		view.enableAddButton(false);
		hideDateControls();
		view.setDateOperator(DateOperator.kDateToday);
	}
	
	void hideAll()
	{
		view.showDateInfo(false);
		view.showExtensionInfo(false);
		view.showSizeInfo(false);
		view.showNameInfo(false);
		view.showParentInfo(false);
	}
	
	void hideDateControls()
	{
		view.showDaySelector(false);
		view.showPeriodPopup(false);
	}

	/**
	 * The listener enables add only when the new parent value is non-null. The switch then shows
	 * one control group for ruleType. The finder-label type sets no rule type and shows no group,
	 * so the model keeps whatever ruleType it already had.
	 */
	public void setModel(RuleBuilderModel newModel, RuleType ruleType)
	{
		model = newModel;
		newModel.addPropertyChangeListener(RuleBuilderModel.kParentFilePropertyName, new PropertyChangeListener() {		
			public void propertyChange(PropertyChangeEvent event) 
			{
				view.enableAddButton(event.getNewValue() != null);
			}});

		hideAll();
		switch(ruleType)
		{
		case kDateCreatedTypeSelected:
			newModel.setRuleType(RuleBuilderModel.kCreateDateIsToday);
			view.showDateInfo(true);
			break;
		case kDateModifiedTypeSelected:
			newModel.setRuleType(RuleBuilderModel.kModDateIsToday);
			view.showDateInfo(true);
			break;
		case kExtensionTypeSelected:
			newModel.setRuleType(RuleBuilderModel.kExtensionIsRule);
			view.showExtensionInfo(true);
			break;
		case kMacOSFinderLabelTypeSelected:
			break;
		case kNameTypeSelected:
			newModel.setRuleType(RuleBuilderModel.kNameContainsRule);
			view.showNameInfo(true);
			break;
		case kParentTypeSelected:
			newModel.setRuleType(RuleBuilderModel.kParentDirIsRule);
			view.showParentInfo(true);
			break;
		case kSizeTypeSelected:
			newModel.setRuleType(RuleBuilderModel.kSizeEqualsRule);
			view.showSizeInfo(true);
			break;
		default:
			newModel.setRuleType(RuleBuilderModel.kNameContainsRule);
			view.showNameInfo(true);
			break;
		}
	}

	/**
	 * These are two independent checks; if the view returns neither constant, the rule type is
	 * left unchanged.
	 */
	public void parentOperatorSelected()
	{
		if (view.getParentOperatorSelected() == ParentOperator.kParentIsOperator)
			model.setRuleType(RuleBuilderModel.kParentDirIsRule);
		if (view.getParentOperatorSelected() == ParentOperator.kParentIsNotOperator)
			model.setRuleType(RuleBuilderModel.kParentDirIsNotRule);
	}
	
	/**
	 * fieldName is ignored: any field becoming empty disables add, and any text entry enables it,
	 * even in a field outside the visible group.
	 */
	public void fieldEmpty(String fieldName) 
	{
		view.enableAddButton(false);
	}

	/**
	 * Filling a field has no effect here.
	 */
	public void fieldFull(String fieldName, String fieldValue) 
	{
	}

	public void textEntered(String fieldName, String fieldValue) 
	{
		view.enableAddButton(true);
	}

	/**
	 * Declines every FileList offered.
	 */
	public boolean acceptFileList(FileList fileListToAccept) 
	{
		return false;
	}


}
