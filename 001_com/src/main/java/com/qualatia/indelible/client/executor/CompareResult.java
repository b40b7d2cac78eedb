/*
 * Records how one item differs between a primary and a secondary side, pairing a change status
 * with each side's metadata; either side may be null. ChangeStatus gives each constant a fixed
 * integer, so serialized forms can store the number and map it back. Equality and hashing cover
 * all three fields.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.ClientFileMetaData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CompareResult implements Serializable 
{
	private static final long serialVersionUID = -2793921037936046464L;
	private ClientFileMetaData primaryMetaData, secondaryMetaData;
	private ChangeStatus changeStatus;
	
	public enum ChangeStatus
	{
		/**
		 * CompareResultMsgPack stores these numbers, so renumbering changes how stored values map
		 * back to constants.
		 */
		kNoChange(0),
		kMetaDataChange(1),
		kDataChange(2),
		kTypeChange(3),
		kPrimaryOnly(4),
		kSecondaryOnly(5);
		
		/**
		 * Built once from values(), so fromValue is a map lookup; a number with no constant
		 * returns null.
		 */
		private static final Map<Integer, ChangeStatus> valueMap;
		private int value;
		
		
		static
		{
			valueMap = new HashMap<Integer, ChangeStatus>();
			for (ChangeStatus curStatus:values())
			{
				valueMap.put(curStatus.value, curStatus);
			}
		}
		
		ChangeStatus(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
		
		/**
		 * For example, fromValue(2) returns kDataChange and fromValue(9) returns null.
		 */
		public static ChangeStatus fromValue(int value)
		{
			return valueMap.get(value);
		}
	}
	
	public CompareResult(ChangeStatus changeStatus, ClientFileMetaData primaryMetaData, ClientFileMetaData secondaryMetaData)
	{
		this.changeStatus = changeStatus;
		this.primaryMetaData = primaryMetaData;
		this.secondaryMetaData = secondaryMetaData;
	}
	/**
	 * @return the primaryMetaData
	 */
	public ClientFileMetaData getPrimaryMetaData() {
		return primaryMetaData;
	}

	/**
	 * @return the secondaryMetaData
	 */
	public ClientFileMetaData getSecondaryMetaData() {
		return secondaryMetaData;
	}

	/**
	 * @return the changeStatus
	 */
	public ChangeStatus getChangeStatus() {
		return changeStatus;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field hashes as 0, which matches equals treating two nulls as equal.
		result = prime * result + ((changeStatus == null) ? 0 : changeStatus.hashCode());
		result = prime * result + ((primaryMetaData == null) ? 0 : primaryMetaData.hashCode());
		result = prime * result + ((secondaryMetaData == null) ? 0 : secondaryMetaData.hashCode());
		return result;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CompareResult other = (CompareResult) obj;
		// Enum constants are compared by identity.
		if (changeStatus != other.changeStatus)
			return false;
		if (primaryMetaData == null) 
		{
			if (other.primaryMetaData != null)
				return false;
		} else if (!primaryMetaData.equals(other.primaryMetaData))
			return false;
		if (secondaryMetaData == null) 
		{
			if (other.secondaryMetaData != null)
				return false;
		} 
		else if (!secondaryMetaData.equals(other.secondaryMetaData))
			return false;
		return true;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() 
	{
		return "CompareResult [primaryMetaData=" + primaryMetaData
				+ ", secondaryMetaData=" + secondaryMetaData
				+ ", changeStatus=" + changeStatus + "]";
	}
}
