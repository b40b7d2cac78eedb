package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

public class TrackCloseProgress extends StatusLogMessage {
	private static final long serialVersionUID = 151718661924451090L;

	public TrackCloseProgress(float percentDone) {
		// The percentage is boxed as the only argument, which getPercentCompleted reads back as
		// args[0].
		super(Internationalization.__("Track close {0}% completed"), new Float(percentDone));
	}
	
	public float getPercentCompleted()
	{
		return ((Float)args[0]).floatValue();
	}
}
