/*
 * Declares the list view that OperationSetInfoListController drives. It covers per-index row edits
 * (set, add, remove, a placeholder for a set being created, hide), per-row fields such as name,
 * source and destination, selection and scheduled markers, and updatesComplete to close a batch of
 * edits. Rows are addressed by the model's set index.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;

public interface OperationSetInfoListViewIF
{
	void setModel(OperationSetInfoModel model);
	
	void setOperationSetAtIndex(int memberNum, OperationSet operationSet, ExecutionPlanStatus [] status);
	
	void updateStatusesAtIndex(int memberNum, ExecutionPlanStatus [] status);
	
	void setSelected(int memberNum, boolean selected);
	/**
	 * Tells you how many set members are in the view
	 * @return
	 */
	int getNumSets();
	
	void setCreatingSetAtIndex(int index);
	void endCreating();

	void hideMember(int memberNum);

	void clearHiddenMember();

	void removeSetAtIndex(int removeSetNum);

	void addSetAtIndex(int addSetIndex, OperationSet setAtIndex, ExecutionPlanStatus[] statusesForIndex);

	void setScheduled(int memberNum, boolean isScheduled);

	void updatesComplete();

	void updateMember(int updateMember);

	void setName(int setAtIndex, String name);

	void setLongDescription(int setAtIndex, String longDescription);

	void setShortDescription(int setAtIndex, String shortDescription);

	/**
	 * The two setSource overloads let a row show either a single file or a file list.
	 */
	void setSource(int setAtIndex, ClientFile source);
	void setSource(int setAtIndex, FileList source);

	void setDestination(int setAtIndex, BackupDest destination);

	void setSynchronizationSet(int setAtIndex, boolean synchronizationSet);

	void setListDetailLevel(OperationSetInfoListDetailLevel kMedium);
	
	/**
	 * Each detail level carries its number 0 to 2; getLevelNum returns that number, and
	 * operationSetInfoListDetailLevelForIndex maps a number back to its level.
	 */
	public enum OperationSetInfoListDetailLevel  
	{
		kLow(0),
		kMedium(1),
		kHigh(2);
	    private int levelNum;
	    private OperationSetInfoListDetailLevel(int index)
		{
	    	this.levelNum = index;
		}
	    /**
	     * This is the inverse of getLevelNum: 1 gives kMedium, and any number outside 0 to 2
	     * throws InternalError.
	     */
	    public static OperationSetInfoListDetailLevel operationSetInfoListDetailLevelForIndex(int index)
		{
	    	switch(index)
	    	{
	    	case 0:
	    		return kLow;
	    	case 1:
	    		return kMedium;
	    	case 2:
	    		return kHigh;
	    	default:
	    		throw new InternalError("Unknown index");
	    	}
		}
	    
	    public int getLevelNum()
		{
	    	return levelNum;
		}
	}
}
