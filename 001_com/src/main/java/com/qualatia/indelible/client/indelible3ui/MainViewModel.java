/*
 * Root model of the main window: it builds the child models for sets, the about box, default
 * destination, registration, dashboard, history and destinations. It passes the ExecutorControl to
 * five of them and the IndelibleVolumeCache to two of them as those are set. As a LogMessageTarget
 * it sends every log message to the dashboard and queues each CompletedMessage, firing
 * kCompletedMessageReceivedPropertyName so MainViewController can drain the queue with
 * hasNextCompletedMessage and getNextCompletedMessage. setExecutorControl must be called before
 * the methods that query the executor.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.logging.CompletedMessage;
import com.qualatia.indelible.client.logging.LogMessageTarget;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MainViewModel extends IndelibleChangeModel implements LogMessageTarget
{
	private OperationSetInfoModel 				operationSetInfoModel;
	private AboutBoxModel						aboutBoxModel;
	private DefaultDestinationSelectorModel		defaultDestinationSelectorModel;
	private RegistrationInfoEntryModel			registrationInfoEntryModel;
	private DashboardModel						dashboardModel;
	private DashboardHistoryModel				historyModel;
	private DestinationsModel					destinationsModel;
	private ExecutorControl 					executorControl;
	private IndelibleVolumeCache				indelibleVolumeCache;
	private Logger 								logger = Logger.getLogger(getClass());
	/**
	 * First-in first-out queue of completion messages, guarded by this object's lock because
	 * updateFromMessage fills it while the controller drains it on the UI thread.
	 */
	private ArrayList<CompletedMessage>			completedMessages;
	
	public static final String kChangedPropertyName = "mainViewModelChanged";
	public static final String kCompletedMessageReceivedPropertyName = "completedMessageReceived";

	public MainViewModel()
	{
		logger.debug("Initializing MainViewModel");
		logger.debug("Creating OperationSetInfoModel");
		operationSetInfoModel = new OperationSetInfoModel(MainViewModel.this);
		logger.debug("Creating aboutBoxModel");
		aboutBoxModel = new AboutBoxModel();
		logger.debug("Creating defaultDestinationSelectorModel");
		defaultDestinationSelectorModel = new DefaultDestinationSelectorModel();
		registrationInfoEntryModel = new RegistrationInfoEntryModel();
		dashboardModel = new DashboardModel();
		historyModel = new DashboardHistoryModel();
		destinationsModel = new DestinationsModel();
		completedMessages = new ArrayList<CompletedMessage>();
	}
	
	public boolean isCurrentSetDuplicatable() 
	{
		return operationSetInfoModel.isCurrentSetDuplicatable();
	}

	public boolean isCurrentSetDeletable() 
	{
		return operationSetInfoModel.isCurrentSetDeletable();
	}

	public boolean isCurrentSetEditable() 
	{
		return operationSetInfoModel.isCurrentSetEditable();
	}

	public boolean isCurrentSetSavable() 
	{
		return operationSetInfoModel.isCurrentSetSavable();
	}

	/**
	 * Asks the executor about the set in the detail editor; a RemoteException is logged and
	 * reported as false.
	 */
	public boolean isCurrentSetRunningOrQueued() 
	{
		try {
			return executorControl.isRunningOrQueuedForImmediate(operationSetInfoModel.getDetailModel().getOperationSet());
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return false;
	}

	public AboutBoxModel getAboutBoxModel()
	{
		return aboutBoxModel;
	}

	public OperationSetInfoModel getOperationSetInfoModel() {
		return operationSetInfoModel;
	}

	public void setExecutorControl(ExecutorControl executorControl) {
		this.executorControl = executorControl;
		aboutBoxModel.setExecutorControl(executorControl);
		operationSetInfoModel.setExecutorControl(executorControl);
		registrationInfoEntryModel.setExecutorControl(executorControl);
		destinationsModel.setExecutorControl(executorControl);
		dashboardModel.setExecutorControl(executorControl);
	}

	public void setIndelibleVolumeCache(IndelibleVolumeCache indelibleVolumeCache) {
		this.indelibleVolumeCache = indelibleVolumeCache;
		operationSetInfoModel.setIndelibleVolumeCache(indelibleVolumeCache);
		destinationsModel.setIndelibleVolumeCache(indelibleVolumeCache);
	}
	
	public IndelibleVolumeCache getIndelibleVolumeCache()
	{
		return indelibleVolumeCache;
	}

	public ExecutorControl getExecutorControl() {
		return executorControl;
	}

	public DefaultDestinationSelectorModel getDefaultDestinationSelectorModel() {
		return defaultDestinationSelectorModel;
	}
	
	/**
	 * True for any executor status other than kIdle; a RemoteException is logged and counts as not
	 * executing.
	 */
	public boolean jobExecuting()
	{
		try {
			if (executorControl.getExecutorStatus(0) == EngineStatus.kIdle)
				return false;
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			return false;
		}
		return true;
	}

	public RegistrationInfoEntryModel getRegistrationInfoEntryModel() {
		return registrationInfoEntryModel;
	}

	public DashboardHistoryModel getHistoryModel() {
		return historyModel;
	}

	public DashboardModel getDashboardModel() {
		return dashboardModel;
	}

	public DestinationsModel getDestinationsModel() {
		return destinationsModel;
	}

	@Override
	public void updateFromMessage(LogMessage message) 
	{
		try
		{
			// A failure in the dashboard update is logged and swallowed so that a completion
			// message is still queued and announced.
			dashboardModel.updateFromMessage(message);
		}
		catch (Throwable t)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), t);
		}
		if (message instanceof CompletedMessage)
		{
			synchronized (this)
			{
				completedMessages.add((CompletedMessage) message);
			}
			firePropertyChange(kCompletedMessageReceivedPropertyName, true, false);		// We just want it to fire, the value isn't important
		}
	}
	
	public synchronized boolean hasNextCompletedMessage()
	{
		if (completedMessages.size() > 0)
			return true;
		return false;
	}
	
	/**
	 * Removes and returns the oldest message; callers must check hasNextCompletedMessage first,
	 * because on an empty list get(0) throws IndexOutOfBoundsException.
	 */
	public synchronized CompletedMessage getNextCompletedMessage()
	{
		CompletedMessage returnMessage = completedMessages.get(0);	// Process them in the order they came in
		completedMessages.remove(0);
		return returnMessage;
	}
}
