package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

public class TrackOpenProgress extends StatusLogMessage {
	private static final long serialVersionUID = 5539057677483101174L;

	public TrackOpenProgress(float percentDone) {
		// The percentage is boxed as the only argument, which getPercentCompleted reads back as
		// args[0].
		super(Internationalization.__("Track open {0}% completed"), new Float(percentDone));
	}
	
	public float getPercentCompleted()
	{
		return ((Float)args[0]).floatValue();
	}
}
