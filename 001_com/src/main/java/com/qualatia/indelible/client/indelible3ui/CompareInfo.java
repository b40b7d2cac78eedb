/*
 * Pairs the root directory of remote backup items with the immediate execution plan, so both can
 * be passed as one value. The fields are set once in the constructor and only read afterward.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.operationqueue.RemoteBackupItemDirectory;

class CompareInfo
{
	private RemoteBackupItemDirectory root;
	private ImmediateExecutionPlan executionPlan;
	
	public CompareInfo(RemoteBackupItemDirectory root, ImmediateExecutionPlan executionPlan)
	{
		this.root = root;
		this.executionPlan = executionPlan;
	}
	
	public RemoteBackupItemDirectory getRoot() 
	{
		return root;
	}
	
	public ImmediateExecutionPlan getExecutionPlan() 
	{
		return executionPlan;
	}
}
