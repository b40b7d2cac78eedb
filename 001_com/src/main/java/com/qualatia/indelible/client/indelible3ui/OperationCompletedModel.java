/*
 * Keeps a synchronized, append-only list of completion messages. Each add fires a
 * numCompletedMessages event with the old and new counts, which OperationCompletedController
 * listens for.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.logging.CompletedMessage;

import java.util.ArrayList;

public class OperationCompletedModel extends IndelibleChangeModel 
{
	private ArrayList<CompletedMessage>completedMessages;
	
	public OperationCompletedModel()
	{
		super();
		completedMessages = new ArrayList<CompletedMessage>();
	}
	
	public static final String kNumCompletedMessagesProperty = "numCompletedMessages";

	public synchronized void addCompletedMessage(CompletedMessage message) 
	{
		int oldNumCompletedMessages = getNumMessages();
		completedMessages.add(message);
		// The event fires while the lock is still held, so listeners run inside it and see the
		// list with the new message already added.
		firePropertyChange(kNumCompletedMessagesProperty, oldNumCompletedMessages, getNumMessages());
	}

	public synchronized int getNumMessages() 
	{
		return completedMessages.size();
	}

	public synchronized CompletedMessage get(int index)
	{
		return completedMessages.get(index);
	}

}
