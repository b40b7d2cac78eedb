/*
 * Receives burn-device events through the BurnDeviceEventListener interface and ignores each one,
 * because the handler body is empty.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.util.discburning.BurnDeviceEvent;
import com.qualatia.util.discburning.BurnDeviceEventListener;

class BurnProgressEventAdapter implements BurnDeviceEventListener
{

	public BurnProgressEventAdapter()
	{
		super();
	}

	/* (non-Javadoc)
	 * @see com.qualatia.util.discburning.BurnDeviceEventListener#burnDeviceEvent(com.qualatia.util.discburning.BurnDeviceEvent)
	 */
	@Override
	public void burnDeviceEvent(BurnDeviceEvent firedEvent)
	{
	}

}
