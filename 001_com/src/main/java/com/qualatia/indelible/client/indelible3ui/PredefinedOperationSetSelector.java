/*
 * Returns the predefined operation sets offered to a user, or throws UserNotFoundException.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.exceptions.UserNotFoundException;

public interface PredefinedOperationSetSelector {
	
	public PredefinedOperationSetInfo[] selectOperationSets() throws UserNotFoundException;

}
