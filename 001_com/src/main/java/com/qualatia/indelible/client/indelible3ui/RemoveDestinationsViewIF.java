/*
 * Yes/no prompts a view supplies when removing a destination; each method returns the user's
 * answer as a boolean.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.OperationSet;

public interface RemoveDestinationsViewIF 
{

	public abstract boolean shouldRemoveDestinationInfo();

	public abstract boolean shouldRemoveOperationSets(OperationSet[] opSets);

	public abstract boolean shouldQueueJob();

	public abstract boolean showCurrentSetRunningOrQueued();

}
