/*
 * Keeps two pieces of schedule state for the dashboard. The first is the user's execution plans,
 * reloaded from the operation set manager whenever it fires executionPlansChanged. The second is a
 * cached copy of the executor's immediate queue, refreshed by the polling loop in run. A plan
 * reload fires scheduleListChanged and rebuilds the event-info list model from the scheduled
 * plans. The loop in run only ends when something is thrown, so it needs a thread of its own.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanDisplayInfo;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.InitiatorEvent;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class DashboardScheduleModel extends IndelibleChangeModel implements Runnable
{
	private ExecutorControl executorControl;
	private ScheduleEventInfoListModel eventInfoModel;
	private OperationSetManager osm;
	/**
	 * Null until plansChanged first completes. getNumExecutionPlans, getShortDescriptionForPlan
	 * and getEventInfo read it directly, so they depend on that load having run.
	 */
	private ExecutionPlanDisplayInfo [] planInfo;
	/**
	 * Starts empty so getNumQueuedSets reports zero before the first poll. run replaces the whole
	 * array rather than modifying it.
	 */
	private ImmediateExecutionPlan [] cachedQueue;
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE, MMMM d yyyy 'at' h:mm a z");
	public static final String kQueuedSetsChangedPropertyName = "queuedSetsChanged";
	public static final String kScheduleListChangedPropertyName = "scheduleListChanged";

	public DashboardScheduleModel()
	{
		eventInfoModel = new ScheduleEventInfoListModel();
		cachedQueue = new ImmediateExecutionPlan[0];
		osm = OperationSetManager.getOperationSetManager();
		osm.addPropertyChangeListener("executionPlansChanged", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				try {
					plansChanged();
				} catch (RemoteException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
			
		});
		// runTrapped may throw, so plansChanged's checked exceptions need no local catch here,
		// unlike the listener above.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){

			@Override
			protected void runTrapped() throws Exception 
			{
				plansChanged();
			}
			
		});
	}

	public int getNumQueuedSets()
	{
		return cachedQueue.length;
	}
	
	public synchronized ImmediateExecutionPlan [] getQueuedSets()
	{
		return cachedQueue;
	}
	
	@Override
	public void run()
	{
		try
		{
			// The executor control is fetched once, before the loop. Any exception from it or from
			// a queue query ends polling for good and is only logged.
			executorControl = MVCFactory.getMVCFactory().getExecutorControl();
			while (true)
			{
				ImmediateExecutionPlan [] queue = executorControl.getImmediateQueue();
				boolean changed = false;
				synchronized (this)
				{
					// Two queues count as equal only with the same length and the same OIDs in the
					// same order. For example, [A,B] followed by [B,A] is a change, and the new
					// array becomes the cache.
					if (queue.length == cachedQueue.length)
					{
						for (int checkNum = 0; checkNum < queue.length; checkNum++)
						{
							if (!queue[checkNum].getOID().equals(cachedQueue[checkNum].getOID()))
							{
								cachedQueue = queue;
								changed = true;
								break;
							}
						}
					}
					else
					{
						cachedQueue = queue;
						changed = true;
					}
				}
				// Fired once per pass with old value false and new value changed, so a listener
				// that reads the values can tell a real change from a routine poll.
				firePropertyChange(kQueuedSetsChangedPropertyName, false, changed);
				try
				{
					// Polls once a second. An interrupt only cuts the sleep short, and the loop
					// carries on.
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{

				}
			}
		}
		catch (Throwable e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
	
	public int getNumExecutionPlans()
	{
		return planInfo.length;
	}
	
	public String getShortDescriptionForPlan(int executionPlanNum)
	{
		return planInfo[executionPlanNum].getName();
	}
	
	public synchronized String getLongDescriptionForPlan(int executionPlanNum)
	{
		// A negative index returns an empty string. Otherwise the manager's schedule description
		// is preferred, and the plan's name is the fallback when the description is null or the
		// lookup throws.
		if (executionPlanNum < 0)
			return "";
		try
		{
			ExecutionPlanID planID = planInfo[executionPlanNum].getID();
			// This local planInfo string shadows the field. The fallback below reads the field
			// again because the local is out of scope there.
			String planInfo = OperationSetManager.getOperationSetManager().getScheduleDescriptionForPlanID(planID);
			if (planInfo != null)
				return planInfo;
		} catch (RemoteException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return planInfo[executionPlanNum].getName();
	}
	
	public ScheduleEventInfo [] getEventInfo()
	{
		ArrayList <ScheduleEventInfo>returnList = new ArrayList<ScheduleEventInfo>();
		// Produces one entry per initiating event and one per fixed execution date of each
		// scheduled plan. Plans of other types add nothing, and a plan that fails to load is
		// logged and skipped.
		for (ExecutionPlanDisplayInfo curInfo:planInfo)
		{
			ExecutionPlanID planID = curInfo.getID();
			try
			{
				ExecutionPlan curPlan = osm.retrieveExecutionPlan(planID);
				if (curPlan instanceof ScheduledExecutionPlan)
				{
					ScheduledExecutionPlan schedulePlan = (ScheduledExecutionPlan)curPlan;
					InitiatorEvent [] planEvents = schedulePlan.getInitiatingEvents();
					for (int curEventNum = 0; curEventNum < planEvents.length; curEventNum++)
					{
						ScheduleEvent formatEvent = new ScheduleEvent(planEvents[curEventNum]);
						Date nextExecutionTime = null;
						// Only date-based events get a next execution time. It is computed from
						// now for the whole plan, not for this particular event.
						if (formatEvent.getDateEvent() != null)
							nextExecutionTime = schedulePlan.getNextExecutionTime(new Date());
						ScheduleEventInfo curEventInfo = new ScheduleEventInfo(schedulePlan, formatEvent, nextExecutionTime);
						returnList.add(curEventInfo);
					}
					Date [] executionDates = schedulePlan.getExecutionAtDates();
					for (Date curDate:executionDates)
					{
						ScheduleEvent formatEvent = new ScheduleEvent(curDate);
						Date nextExecutionTime = null;
						if (formatEvent.getDateEvent() != null)
							nextExecutionTime = schedulePlan.getNextExecutionTime(new Date());
						ScheduleEventInfo curEventInfo = new ScheduleEventInfo(schedulePlan, formatEvent, nextExecutionTime);
						returnList.add(curEventInfo);
					}
				}
			} catch (RemoteException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		return returnList.toArray(new ScheduleEventInfo[returnList.size()]);
	}
	
	protected void plansChanged() throws RemoteException, IOException 
	{
		// The plan list is replaced before the event fires, so listeners see the new plans. The
		// event-info list is rebuilt last from the same list.
		planInfo = osm.getExecutionPlansForUser();
		firePropertyChange(kScheduleListChangedPropertyName, false, true);
		eventInfoModel.setEventInfoList(getEventInfo());
	}

	public ScheduleEventInfoListModel getEventInfoModel() 
	{
		return eventInfoModel;
	}

}
