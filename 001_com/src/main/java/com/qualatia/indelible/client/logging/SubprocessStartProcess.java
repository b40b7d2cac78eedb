package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

import java.io.Serializable;

public class SubprocessStartProcess extends StatusLogMessage {
	private static final long serialVersionUID = -2267388644163494193L;

	public SubprocessStartProcess(String stepMessage) {
		// The step output is the only argument and fills {0} in the translated message.
		super(Internationalization.__("Subprocess start step - output = {0}"), new Serializable[]{stepMessage});
	}

}
