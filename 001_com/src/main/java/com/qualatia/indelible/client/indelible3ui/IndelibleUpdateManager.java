/*
 * Specializes UpdateManager by giving it the factory returned by MVCFactory.getMVCFactory().
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.UpdateManager;

public class IndelibleUpdateManager extends UpdateManager
{

	public IndelibleUpdateManager() {
		super(MVCFactory.getMVCFactory());
	}

}
