/*
 * Feeds the dashboard's graph model from two sources. Log messages go straight to it. Executor
 * status changes make it follow whichever plan is executing, switching the graph to that run's
 * performance data and operation queue. The schedule model is built alongside it and handed out by
 * its getter. setExecutorControl has to be called before a non-idle status arrives, because
 * setExecutorStatus queries the executor control.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.ExecutorStatusMonitor;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.logging.LogMessageTarget;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue;
import com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueueProxy;
import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.server.PerformanceInfoReaderIF;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class DashboardModel extends IndelibleChangeModel implements LogMessageTarget, ExecutorStatusMonitor
{
	private BackupDashboardModel graphModel;
	private DashboardScheduleModel scheduleModel;
	private DashboardHistoryModel historyModel;
	private ExecutorControl executorControl;
	/**
	 * ID of the plan status whose performance data the graph is showing. Comparing against it
	 * stops the graph from being reset on every status update during the same run.
	 */
	private ExecutionPlanStatusID displayStatusID;
	
	public DashboardModel()
	{
		graphModel = new BackupDashboardModel();
		scheduleModel = new DashboardScheduleModel();
	}
	
	public void setExecutorControl(ExecutorControl executorControl)
	{
		this.executorControl = executorControl;
	}

	@Override
	public void updateFromMessage(LogMessage logMessage) 
	{
		graphModel.updateFromMessage(logMessage);
	}
	
	public BackupDashboardModel getGraphModel()
	{
		return graphModel;
	}

	public DashboardScheduleModel getScheduleModel()
	{
		return scheduleModel;
	}

	@Override
	public void setExecutorStatus(EngineStatus newExecutorStatus)
	{
		try
		{
			// When the status is idle, the graph only receives the status; plan and queue lookups
			// happen only while something is executing.
			if (newExecutorStatus != EngineStatus.kIdle)
			{
				ExecutionPlanStatus curStatus = executorControl.getExecutingPlanStatus();
				if (curStatus != null)
				{
					ExecutionPlanStatusID curStatusID = (ExecutionPlanStatusID) curStatus.getOID();
					// A different status ID means a new run has started. The graph is reset to
					// that run's performance reader and its queue is cleared, so the block below
					// attaches the new run's queue.
					if (curStatusID != null && !curStatusID.equals(displayStatusID))
					{
						PerformanceInfoReaderIF performanceInfo = ObjectStorage.getPerformanceInfoReaderStorage().getPerformanceInfoReaderForExecutionPlanStatusID(curStatusID);
						graphModel.reset(performanceInfo);
						graphModel.setOperationQueue(null);
						displayStatusID = curStatusID;
					}
				}
				// This is retried on every non-idle update until the executor returns a queue, so
				// a queue that becomes available after the plan status still gets attached.
				if (graphModel.getOperationQueue() == null)
				{
					try
					{
						RemoteFileOperationQueue executingQueueRemote = executorControl.getExecutingQueue();
						if (executingQueueRemote != null)
						{
							RemoteFileOperationQueueProxy executingQueue =  new RemoteFileOperationQueueProxy(executingQueueRemote);
							graphModel.setOperationQueue(executingQueue);
						}
					} catch (RemoteException e)
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					}
				}
			}
			// Reached for idle and non-idle statuses alike, but skipped when a remote call outside
			// the inner try throws RemoteException.
			graphModel.setExecutorStatus(newExecutorStatus);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
}
