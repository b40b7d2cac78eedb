/*
 * Declares what a rule-building dialog must offer its controller: show and hide switches for each
 * control group, setters and getters for the operator popups and text fields, an add-button
 * switch, and a way to return the built Rule and close. The nested enums name the choices in each
 * popup. Each carries an int code equal to its position in the declaration, and a getEnumForInt
 * method that maps the code back. Any other number makes getEnumForInt throw
 * IllegalArgumentException with a localized message, so a popup index can round-trip through
 * getIntValue.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.rules.DateWithinPeriod;
import com.qualatia.util.rules.Rule;

public interface RuleBuilderViewIF
{
	/**
	 * Sets the rule to be returned to the caller
	 * @param rule
	 */
	void setReturnRule(Rule rule);
		
	/**
	 * Dismisses the view
	 */
	void dismiss();
	
	/**
	 * Shows or hides the date controls
	 * @param showDateInfo
	 */
	void showDateInfo(boolean showDateInfo);
	
	/**
	 * Shows or hides the extension controls
	 * @param showExtensionInfo
	 */
	void showExtensionInfo(boolean showExtensionInfo);

	/**
	 * Shows or hides the name controls
	 * @param showNameInfo
	 */
	void showNameInfo(boolean showNameInfo);
	
	/**
	 * Shows or hides the size controls
	 * @param showSizeInfo
	 */
	void showSizeInfo(boolean showSizeInfo);

	/**
	 * Shows or hides the parent controls
	 * @param showParentInfo
	 */
	void showParentInfo(boolean showParentInfo);
	
	/**
	 * Shows or hides the date period popup (for within dates)
	 * @param datePeriod
	 */
	void showPeriodPopup(boolean datePeriod);
	
	/**
	 * Shows or hides the day selector controls
	 * @param dateInfo
	 */
	void showDaySelector(boolean dateInfo);
	
	/**
	 * Receives the model together with the starting rule type, the same pair the controller's
	 * setModel takes.
	 */
	void setModel(RuleBuilderModel model, RuleType ruleType);
	
	/**
	 * Sets the date popup's selection; reset uses it to return to kDateToday.
	 */
	void setDateOperator(DateOperator dateIsWithin);
	
	/**
	 * The text form of the size; the controller clears it to empty while its model holds "0".
	 */
	void setKBString(String kbString);
	
	void setNameInfo(String nameInfo);

	void setExtensionOperator(ExtensionOperator isOperator);
	
	void setExtensionInfo(String extensionInfo);
	
	void setNameOperator(NameOperator nameOperator);

	void setSizeOperator(SizeOperator sizeEqualsOperator);

	void setRuleTypeSelected(RuleType ruleTypeSelected);

	void setParentOperator(ParentOperator parentOperator);

	/**
	 * The date handler reads this to choose between creation-date and modification-date rule
	 * types.
	 */
	RuleType getRuleTypeSelected();

	String getNameInfo();

	/**
	 * Read when a within period is chosen; the result becomes the model's datePeriod.
	 */
	DateWithinPeriod getDatePeriodSelected();

	String getExtensionInfo();

	DateOperator getDateOperatorSelected();

	NameOperator getNameOperatorSelected();

	/**
	 * Raw text; the model parses it into a long and treats unparseable text as 0.
	 */
	String getKBString();

	/**
	 * sizeOperatorSelected reads this to choose the equals, less-than or greater-than rule.
	 */
	SizeOperator getSizeOperator();

	ExtensionOperator getExtensionOperatorSelected();

	ParentOperator getParentOperatorSelected();
	
	/**
	 * The controller turns this on or off as inputs become complete or empty, and also from the
	 * model's parent-file listener.
	 */
	void enableAddButton(boolean enable);
	
	/**
	 * Codes 0 to 4 follow the declaration order; the controller treats kDateToday as needing
	 * neither the day selector nor the period popup.
	 */
	enum DateOperator 
	{ 
		kDateToday(0), kDateWithin(1), kDateBefore(2), kDateAfter(3), kDateIsExactly(4);

		private int dateOperatorNum;
		DateOperator(int dateOperatorNum)
		{
			this.dateOperatorNum = dateOperatorNum;
		}
		public int getIntValue()
		{
			return dateOperatorNum;
		}
		
		/**
		 * Reverses getIntValue: 3 gives kDateAfter, while 5 or -1 throws.
		 */
		public static DateOperator getEnumForInt(int dateOperatorNum)
		{
			switch (dateOperatorNum)
			{
			case 0:
				return kDateToday;
			case 1:
				return kDateWithin;
			case 2:
				return kDateBefore;
			case 3:
				return kDateAfter;
			case 4:
				return kDateIsExactly;
			default:
				throw new IllegalArgumentException(Internationalization.__("Unknown date operator num ")+dateOperatorNum);
			}
		}
	}
	
	/**
	 * Codes 0 to 3 follow the declaration order, with kNameContainsOperator as 0, the default set
	 * by reset.
	 */
	enum NameOperator { kNameContainsOperator(0), kNameStartsWithOperator(1), kNameEndsWithOperator(2), kNameIsOperator(3);
		private int nameOperatorTypeNum;
		NameOperator(int nameOperatorTypeNum)
		{
			this.nameOperatorTypeNum = nameOperatorTypeNum;
		}
		public int getIntValue()
		{
			return nameOperatorTypeNum;
		}
		
		/**
		 * 2 gives kNameEndsWithOperator; any value outside 0 to 3 throws, using the same message
		 * text as RuleType.
		 */
		public static NameOperator getEnumForInt(int nameOperatorTypeNum)
		{
			switch (nameOperatorTypeNum)
			{
			case 0:
				return kNameContainsOperator;
			case 1:
				return kNameStartsWithOperator;
			case 2:
				return kNameEndsWithOperator;
			case 3:
				return kNameIsOperator;
			default:
				throw new IllegalArgumentException(Internationalization.__("Unknown rule type num ")+nameOperatorTypeNum);
			}
		}
	}
	
	/**
	 * Less-than is 1 and greater-than is 2, following the declaration order; these codes are
	 * separate from the model's size constants 6 and 7.
	 */
	enum SizeOperator { kSizeEqualsOperator(0), kSizeLessThanOperator(1), kSizeGreaterThanOperator(2);
		private int ruleTypeNum;
		SizeOperator(int ruleTypeNum)
		{
			this.ruleTypeNum = ruleTypeNum;
		}
		public int getIntValue()
		{
			return ruleTypeNum;
		}
		
		public static SizeOperator getEnumForInt(int ruleTypeNum)
		{
			switch (ruleTypeNum)
			{
			case 0:
				return kSizeEqualsOperator;
			case 1:
				return kSizeLessThanOperator;
			case 2:
				return kSizeGreaterThanOperator;
			default:
				throw new IllegalArgumentException(Internationalization.__("Unknown rule type num ")+ruleTypeNum);
			}
			
		}
	}
	
	/**
	 * Seven categories, coded 0 to 6; the model has no constants for the finder-label type, and
	 * the controller's setModel leaves the rule type unchanged for it.
	 */
	enum RuleType { kNameTypeSelected(0), kSizeTypeSelected(1), kDateModifiedTypeSelected(2), kDateCreatedTypeSelected(3), kExtensionTypeSelected(4), kParentTypeSelected(5), kMacOSFinderLabelTypeSelected(6);
		private int ruleTypeNum;
		RuleType(int ruleTypeNum)
		{
			this.ruleTypeNum = ruleTypeNum;
		}
		public int getIntValue()
		{
			return ruleTypeNum;
		}
		
		/**
		 * 4 gives kExtensionTypeSelected; any value outside 0 to 6 throws.
		 */
		public static RuleType getEnumForInt(int ruleTypeNum)
		{
			switch (ruleTypeNum)
			{
			case 0:
				return kNameTypeSelected;
			case 1:
				return kSizeTypeSelected;
			case 2:
				return kDateModifiedTypeSelected;
			case 3:
				return kDateCreatedTypeSelected;
			case 4:
				return kExtensionTypeSelected;
			case 5:
				return kParentTypeSelected;
			case 6:
				return kMacOSFinderLabelTypeSelected;
			default:
				throw new IllegalArgumentException(Internationalization.__("Unknown rule type num ")+ruleTypeNum);
			}
		}
	}
	
	/**
	 * Two values; the controller maps every value other than kExtensionIsOperator to the is-not
	 * rule.
	 */
	enum ExtensionOperator { kExtensionIsOperator(0), kExtensionIsNotOperator(1);
		private int ruleTypeNum;
		ExtensionOperator(int ruleTypeNum)
		{
			this.ruleTypeNum = ruleTypeNum;
		}
		public int getIntValue()
		{
			return ruleTypeNum;
		}
		
		public static ExtensionOperator getEnumForInt(int ruleTypeNum)
		{
			switch (ruleTypeNum)
			{
			case 0:
				return kExtensionIsOperator;
			case 1:
				return kExtensionIsNotOperator;
			default:
				throw new IllegalArgumentException(Internationalization.__("Unknown rule type num ")+ruleTypeNum);
			}
			
		}
	}
	
	/**
	 * Two values, each mapped by the controller to its own model parent rule.
	 */
	enum ParentOperator { kParentIsOperator(0), kParentIsNotOperator(1);
		private int ruleTypeNum;
		ParentOperator(int ruleTypeNum)
		{
			this.ruleTypeNum = ruleTypeNum;
		}
		public int getIntValue()
		{
			return ruleTypeNum;
		}
		
		public static ParentOperator getEnumForInt(int ruleTypeNum)
		{
			switch (ruleTypeNum)
			{
			case 0:
				return kParentIsOperator;
			case 1:
				return kParentIsNotOperator;
			default:
				throw new IllegalArgumentException(Internationalization.__("Unknown rule type num ")+ruleTypeNum);
			}
			
		}
	}
}
