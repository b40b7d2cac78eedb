/*
 * Failure reason whose text is a fixed, translated message saying the backup server could not be
 * started.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

public class CouldNotStartBackupServerFailureReason extends OperationFailureReason
{

	private static final long serialVersionUID = -2669809484423627619L;

	@Override
	public String getReason() {
		return Internationalization.__("Could not start the backup server");
	}
	
}
