/*
 * Initiator event for system shutdown with a localized label. It matches only events whose runtime
 * class is exactly this one, so subclasses do not match.
 */
package com.qualatia.indelible.client;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

public class SystemShutdownEvent extends InitiatorEvent
{

	private static final long serialVersionUID = 2355157925944785045L;

	@Override
	public boolean eventMatches(InitiatorEvent checkObject) {
		if (checkObject.getClass() == SystemShutdownEvent.class)
			return true;
		return false;
	}

	@Override
	public String toString() {

		return Internationalization.__("system shutdown");
	}

}
