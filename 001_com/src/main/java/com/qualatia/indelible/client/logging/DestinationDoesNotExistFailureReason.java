/*
 * Failure reason naming a missing destination path, which is stored at construction.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.text.MessageFormat;

public class DestinationDoesNotExistFailureReason extends OperationFailureReason {

    String destinationPath;
	private static final long serialVersionUID = -4789386002884567680L;

	public DestinationDoesNotExistFailureReason(String destinationPath)
	{
		this.destinationPath = destinationPath;
	}
	@Override
	public String getReason() {
		// Translates and formats on each call, inserting the path as {0}; a null path formats as
		// the text "null".
		return MessageFormat.format(Internationalization.__("Destination {0} does not exist"), destinationPath);
	}

}
