/*
 * Holds the inputs of the rule-building dialog and turns them into a Rule when asked. The
 * controller sets an int ruleType to one of twenty-one constants; getRule switches on it and
 * builds the matching rule from nameString, kbSize, extension, the day selector's date, datePeriod
 * or the parent selector's directory, ignoring the other inputs. The constructor wraps a
 * VolumeDirectorySelectorModel and re-fires its "selected" changes under kParentFilePropertyName,
 * so listeners receive a ClientFile whether a file or a whole volume was picked.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.Volume;
import com.qualatia.util.rules.DateAfterRule;
import com.qualatia.util.rules.DateBeforeRule;
import com.qualatia.util.rules.DateExactlyRule;
import com.qualatia.util.rules.DateTodayRule;
import com.qualatia.util.rules.DateWithinPeriod;
import com.qualatia.util.rules.DateWithinRule;
import com.qualatia.util.rules.ExtensionEqualsRule;
import com.qualatia.util.rules.NameContainsRule;
import com.qualatia.util.rules.NameEndsWithRule;
import com.qualatia.util.rules.NameEqualsRule;
import com.qualatia.util.rules.NameStartsWithRule;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.SizeEqualsRule;
import com.qualatia.util.rules.SizeGreaterThanRule;
import com.qualatia.util.rules.SizeLessThanRule;
import com.qualatia.util.rules.SubDirectoryOfRule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

public class RuleBuilderModel extends IndelibleChangeModel
{
	/**
	 * The controller listens on this property name to decide whether add is enabled.
	 */
	public static final String kParentFilePropertyName = "parentFile";
	/**
	 * Zero until set; getRule maps zero to null.
	 */
	protected int ruleType;
	String nameString;
	/**
	 * The raw text, kept alongside kbSize, its parsed value; only kbSize is passed to the size
	 * rules.
	 */
	String kbString;
	long kbSize;
	DaySelectorModel daySelectorModel;
	DateWithinPeriod datePeriod;
	VolumeDirectorySelectorModel parentSelectorModel;
	String extension;
	/**
	 * Both flags start false and are passed as they stand into every name and extension rule.
	 */
	boolean caseSensitive = false;
	boolean excludeSubDirectories = false;
	
	/**
	 * getRule compares ruleType against these values, so the constants must stay distinct; the
	 * values run from 1 to 21 in category groups.
	 */
	public static final int kNameEqualsRule = 1;
	public static final int kNameContainsRule = 2;
	public static final int kNameStartsWithRule = 3;
	public static final int kNameEndsWithRule = 4;
	
	public static final int kSizeEqualsRule = 5;
	public static final int kSizeLessThanRule = 6;
	public static final int kSizeGreaterThanRule = 7;
	
	public static final int kExtensionIsRule = 8;
	public static final int kExtensionIsNotRule = 9;
	
	public static final int kParentDirIsRule = 10;
	public static final int kParentDirIsNotRule = 11;
	
	/**
	 * The modification-date and creation-date groups each have today, within, before, after and
	 * exactly.
	 */
	public static final int kModDateIsToday = 12;
	public static final int kModDateIsWithin = 13;
	public static final int kModDateIsBefore = 14;
	public static final int kModDateIsAfter = 15;
	public static final int kModDateIsExactly = 16;

	public static final int kCreateDateIsToday = 17;
	public static final int kCreateDateIsWithin = 18;
	public static final int kCreateDateIsBefore = 19;
	public static final int kCreateDateIsAfter = 20;
	public static final int kCreateDateIsExactly = 21;
	
	public RuleBuilderModel()
	{
		daySelectorModel = new DaySelectorModel(false, 1984);
		parentSelectorModel = new VolumeDirectorySelectorModel();
		// Translate the selector's volume/directory selection into parent file changes
		parentSelectorModel.addPropertyChangeListener("selected", new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent event) 
				{
					Object oldValue = event.getOldValue();
					Object newValue = event.getNewValue();
					// The new and old values are converted the same way: a Volume becomes its root
					// ClientFile, a ClientFile passes through unchanged, and anything else,
					// including null, becomes null.
					ClientFile newParentFile = null;
					if (newValue instanceof ClientFile)
						newParentFile = (ClientFile) newValue;
					if (newValue instanceof Volume)
						newParentFile = ((Volume)newValue).getRoot();
					ClientFile oldParentFile = null;
					if (oldValue instanceof ClientFile)
						oldParentFile = (ClientFile) oldValue;
					if (oldValue instanceof Volume)
						oldParentFile = ((Volume)oldValue).getRoot();
					
					firePropertyChange(this, kParentFilePropertyName, oldParentFile, newParentFile);
				}
			});
	}
	/**
	 * Creation-date constants pass 1 as the date rules' last argument and modification-date
	 * constants pass 0. The within rules use datePeriod, which stays null until setDatePeriod is
	 * called. The parent rules read the selector's selected directory directly rather than the
	 * converted parent file.
	 */
	public Rule getRule()
	{
		
		switch (ruleType)
		{
		case kCreateDateIsAfter:
			return new DateAfterRule(daySelectorModel.getDate(), 1);
		case kCreateDateIsBefore:
			return new DateBeforeRule(daySelectorModel.getDate(), 1);
		case kCreateDateIsExactly:
			return new DateExactlyRule(daySelectorModel.getDate(), 1);
		case kCreateDateIsToday:
			return new DateTodayRule(1);
		case kCreateDateIsWithin:
			return new DateWithinRule(datePeriod, 1);

		// Both extension constants build the same class; true marks "is" and false marks "is not".
		case kExtensionIsRule:
			return new ExtensionEqualsRule(extension, true, caseSensitive, excludeSubDirectories);
		case kExtensionIsNotRule:
			return new ExtensionEqualsRule(extension, false, caseSensitive, excludeSubDirectories); 

		case kModDateIsAfter:
			return new DateAfterRule(daySelectorModel.getDate(), 0);
		case kModDateIsBefore:
			return new DateBeforeRule(daySelectorModel.getDate(), 0);
		case kModDateIsExactly:
			return new DateExactlyRule(daySelectorModel.getDate(), 0);
		case kModDateIsToday:
			return new DateTodayRule(0);
		case kModDateIsWithin:
			return new DateWithinRule(datePeriod, 0);

		case kNameContainsRule:
			return new NameContainsRule(nameString, caseSensitive, excludeSubDirectories);
		case kNameEndsWithRule:
			return new NameEndsWithRule(nameString, caseSensitive, excludeSubDirectories);
		case kNameEqualsRule:
			return new NameEqualsRule(nameString, caseSensitive, excludeSubDirectories);
		case kNameStartsWithRule:
			return new NameStartsWithRule(nameString, caseSensitive, excludeSubDirectories);

		case kParentDirIsRule:
			return new SubDirectoryOfRule(parentSelectorModel.getSelectedDirectory(), true);
		case kParentDirIsNotRule:
			return new SubDirectoryOfRule(parentSelectorModel.getSelectedDirectory(), false);

		case kSizeEqualsRule:
			return new SizeEqualsRule(kbSize);
		case kSizeGreaterThanRule:
			return new SizeGreaterThanRule(kbSize);
		case kSizeLessThanRule:
			return new SizeLessThanRule(kbSize);

		// Reached for zero or any other value not listed above.
		default:
			return null;
		}
	}
	public void setNameString(String nameString) 
	{
		this.nameString = nameString;
	}
	public void setRuleType(int ruleType) 
	{
		this.ruleType = ruleType;
	}
	public DaySelectorModel getDaySelectorModel()
	{
		return daySelectorModel;
	}
	/**
	 * kbSize takes the parsed value: "12" gives 12. Unparseable text such as "abc" or " 12"
	 * (Long.parseLong does not trim spaces) gives 0, and so does null.
	 */
	public void setKBString(String inKBString) 
	{
		kbString = inKBString;
		if (kbString != null)
		{
			try
			{
				kbSize = Long.parseLong(kbString);
			} catch (NumberFormatException e)
			{
				kbSize = 0;
			}
		}
		else
			kbSize = 0;
	}
	/**
	 * Nothing is stored here; the value is handed to the selector, and any veto from it propagates
	 * as PropertyVetoException.
	 */
	public void setParentFile(ClientFile newParentFile)  throws PropertyVetoException
	{
		parentSelectorModel.setSelected(newParentFile);
	}
	public VolumeDirectorySelectorModel getParentSelectorModel() 
	{
		return parentSelectorModel;
	}
	public DateWithinPeriod getDatePeriod() 
	{
		return datePeriod;
	}
	/**
	 * The controller sets this when a period is picked from the popup.
	 */
	public void setDatePeriod(DateWithinPeriod datePeriod) 
	{
		this.datePeriod = datePeriod;
	}
	public String getExtension()
	{
		return extension;
	}
	public void setExtension(String extension)
	{
		this.extension = extension;
	}
	
	
}
