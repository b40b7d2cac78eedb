/*
 * Initiator event for system startup, matched only by exact runtime class and displayed with a
 * localized label.
 */
package com.qualatia.indelible.client;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

public class SystemStartupEvent extends InitiatorEvent
{

	static final long serialVersionUID = -2191072929324868445L;

	@Override
	public boolean eventMatches(InitiatorEvent checkObject) {
		if (checkObject.getClass() == SystemStartupEvent.class)
			return true;
		return false;
	}

	@Override
	public String toString() {

		return Internationalization.__("system startup");
	}

}
