package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.OperationSet;

public class RemoveDestinationInfo 
{
	/**
	 * Both questions are asked before anything changes. Operation sets are removed only once the
	 * running/queued or queue-job prompt has been accepted, together with the destination info.
	 */
	public void removeDestinationInfoPressed(DestinationManageModel model, RemoveDestinationsViewIF view) 
	{
		if (model.hasDeletableInfo())
		{
			OperationSet [] opSets = model.getOperationSetsForDestination();
			boolean removeOperationSets = false;
			if (opSets.length > 0)
			{
				// Find out if we should also remove the operation sets for this destination
				removeOperationSets = view.shouldRemoveOperationSets(opSets);
			}
			boolean removeDestination = view.shouldRemoveDestinationInfo();
			if (removeDestination)
			{
				if (model.isCurrentSetRunningOrQueued())
				{
					// The current set is running or queued, ask the user before going on
					boolean getOKForCurrentSet;
					
					getOKForCurrentSet = view.showCurrentSetRunningOrQueued();
					if (!getOKForCurrentSet)
						return;
				}
				else if (model.jobExecuting()) //Otherwise, if there's another job running, let the user know the job will be queued
				{
					if (!view.shouldQueueJob())
						return;
				}
				if (removeOperationSets)
					model.removeOperationSetsForDestination();
				model.removeDestinationInfo();
			}
		}
	}

}
