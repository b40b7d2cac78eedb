package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.OperationSet;

public class RemoveDestinationInfo 
{
	/**
	 * Both questions are asked before anything changes. Operation sets are removed before the
	 * running/queued prompt, so declining that prompt still leaves them removed.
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
				if (removeOperationSets)
					model.removeOperationSetsForDestination();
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
				model.removeDestinationInfo();
			}
		}
	}

}
