package com.qualatia.indelible.client.logging;

import com.qualatia.util.XMLProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Keeps an operation summary as string properties in infoProperties, which can be written to a
 * file and read back.
 */
public class StatusInfo {
	XMLProperties infoProperties;
	Date operationStarted;
	Date operationFinished;
	String operationType;
	int numWarningErrors;
	int numSeriousErrors;
	int numFatalErrors;
	int finalDisposition;
	
	static final String kOperationStartedPropName = "operationStarted";
	static final String kOperationFinishedPropName = "operationFinished";
	static final String kOperationTypePropName = "operationType";
	static final String kNumWarningErrorsPropName = "numWarningErrors";
	static final String kNumSeriousErrorsPropName = "numSeriousErrors";
	static final String kNumFatalErrorsPropName = "numFatalErrors";
	static final String kFinalDispositionPropName = "finalDisposition";

	public StatusInfo(Date inOperationStarted, Date inOperationFinished, String inOperationType, int inNumWarningErrors, int inNumSeriousErrors, int inNumFatalErrors, int inFinalDisposition)
	{
		infoProperties = new XMLProperties();
		// Both dates are stored as millisecond counts since the epoch, so neither date may be
		// null.
		infoProperties.setProperty(kOperationStartedPropName, Long.toString(inOperationStarted.getTime()));
		infoProperties.setProperty(kOperationFinishedPropName, Long.toString(inOperationFinished.getTime()));
		infoProperties.setProperty(kOperationTypePropName, inOperationType);
		infoProperties.setProperty(kNumWarningErrorsPropName, Integer.toString(inNumWarningErrors));
		infoProperties.setProperty(kNumSeriousErrorsPropName, Integer.toString(inNumSeriousErrors));
		infoProperties.setProperty(kNumFatalErrorsPropName, Integer.toString(inNumFatalErrors));
		infoProperties.setProperty(kFinalDispositionPropName, Integer.toString(inFinalDisposition));
	}
	
	/**
	 * Reads a file written by writeInfo. Both sides must use the same key names.
	 */
	public StatusInfo(File inputFile) throws IOException
	{
		infoProperties = new XMLProperties();
		infoProperties.load(new FileInputStream(inputFile));
	}
	
	public void writeInfo(File outputFile) throws IOException
	{
		// FileOutputStream replaces any existing file. The header comment is empty.
		infoProperties.store(new FileOutputStream(outputFile), "");
	}
}
