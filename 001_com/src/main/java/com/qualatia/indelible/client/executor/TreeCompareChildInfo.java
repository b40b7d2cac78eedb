/*
 * Tallies how the children of a compared directory differ between the primary and secondary trees,
 * with a separate total for each tree. addChildStatus classifies one child's
 * CompareResult.ChangeStatus. addDescendantStatuses and subtractDescendantStatuses fold whole
 * subtree tallies in or back out. The getPercent methods turn the counts into fractions of a
 * tree's total.
 */
package com.qualatia.indelible.client.executor;

import java.io.Serializable;

public class TreeCompareChildInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Index 0 counts children present in the primary tree and index 1 those in the secondary tree,
	 * matching treeNum.
	 */
	private int [] totalChildren = new int[2];
	private int metaDataDiffersChildren = 0;
	private int dataDiffersChildren = 0;
	
	private int typeChangedChildren = 0;
	private int primaryTreeOnlyChildren = 0;
	private int secondaryTreeOnlyChildren = 0;
	
	public void addChildStatus(CompareResult.ChangeStatus childStatus)
	{
		// A child that exists on one side only adds to that side's total; every other status,
		// including ones not listed, adds to both totals.
		switch (childStatus)
		{
		case kPrimaryOnly:
			totalChildren[0] ++;
			break;
		case kSecondaryOnly:
			totalChildren[1] ++;
			break;
		default:
			totalChildren[0] ++;
			totalChildren[1] ++;
			break;
		}
		// Statuses without a case here count only toward the totals.
		switch (childStatus)
		{
		case kPrimaryOnly:
			primaryTreeOnlyChildren++;
			break;
		case kSecondaryOnly:
			secondaryTreeOnlyChildren++;
			break;
		case kDataChange:
			dataDiffersChildren++;
			break;
		case kMetaDataChange:
			metaDataDiffersChildren++;
			break;
		case kTypeChange:
			typeChangedChildren++;
			break;
		default:
			break;
		}
	}

	public void addDescendantStatuses(TreeCompareChildInfo addInfo) 
	{
		totalChildren[0] += addInfo.totalChildren[0];
		totalChildren[1] += addInfo.totalChildren[1];
		metaDataDiffersChildren += addInfo.metaDataDiffersChildren;
		dataDiffersChildren += addInfo.dataDiffersChildren;
		typeChangedChildren += addInfo.typeChangedChildren;
		primaryTreeOnlyChildren += addInfo.primaryTreeOnlyChildren;
		secondaryTreeOnlyChildren += addInfo.secondaryTreeOnlyChildren;
	}

	/**
	 * Exact inverse of addDescendantStatuses, so passing the same tally that was added earlier
	 * restores the previous counts.
	 */
	public void subtractDescendantStatuses(TreeCompareChildInfo addInfo) 
	{
		totalChildren[0] -= addInfo.totalChildren[0];
		totalChildren[1] -= addInfo.totalChildren[1];
		metaDataDiffersChildren -= addInfo.metaDataDiffersChildren;
		dataDiffersChildren -= addInfo.dataDiffersChildren;
		typeChangedChildren -= addInfo.typeChangedChildren;
		primaryTreeOnlyChildren -= addInfo.primaryTreeOnlyChildren;
		secondaryTreeOnlyChildren -= addInfo.secondaryTreeOnlyChildren;
	}
	
	public int getTotalChildren(boolean primary)
	{
		if (primary)
			return totalChildren[0];
		else
			return totalChildren[1];
	}

	public int getMetaDataDiffersChildren()
	{
		return metaDataDiffersChildren;
	}

	public int getDataDiffersChildren() 
	{
		return dataDiffersChildren;
	}
	
	public int getTypeChangedChildren() 
	{
		return typeChangedChildren;
	}

	public int getPrimaryTreeOnlyChildren() 
	{
		return primaryTreeOnlyChildren;
	}

	public int getSecondaryTreeOnlyChildren() 
	{
		return secondaryTreeOnlyChildren;
	}

	int treeNum(boolean primary)
	{
		if (primary)
			return 0;
		else
			return 1;
	}
	/**
	 * Returns a fraction from the count, not a percentage: 3 of 12 primary children gives 0.25. An
	 * empty side gives 0.0 instead of dividing by zero.
	 */
	public double getPercentMetaDataDiffersChildren(boolean primary)
	{
		int treeNum = treeNum(primary);
		if (this.totalChildren[treeNum] == 0)
			return 0.0;
		return (double)metaDataDiffersChildren / (double)totalChildren[treeNum];
	}

	public double getPercentDataDiffersChildren(boolean primary)
	{
		int treeNum = treeNum(primary);
		if (totalChildren[treeNum] == 0)
			return 0.0;
		return (double)dataDiffersChildren / (double)totalChildren[treeNum];
	}
	
	
	public double getPercentTypeChangedChildren(boolean primary) 
	{
		int treeNum = treeNum(primary);
		if (totalChildren[treeNum] == 0)
			return 0.0;
		return (double)typeChangedChildren / (double)totalChildren[treeNum];
	}

	/**
	 * Divides by the primary total only, since primary-only children are never counted in the
	 * secondary total; for example, 2 of 5 gives 0.4.
	 */
	public double getPercentPrimaryTreeOnlyChildren() 
	{
		int treeNum = treeNum(true);
		if (totalChildren[treeNum] == 0)
			return 0.0;
		return (double)primaryTreeOnlyChildren / (double)totalChildren[treeNum];
	}

	public double getPercentSecondaryTreeOnlyChildren() 
	{
		int treeNum = treeNum(false);
		if (totalChildren[treeNum] == 0)
			return 0.0;
		return (double)secondaryTreeOnlyChildren / (double)totalChildren[treeNum];
	}


}
