/*
 * Declares the view side of event selection and the EventType enum shared with the model. The
 * fixed integer codes let a type be stored as a number and read back.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface SelectedEventsViewIF
{
	public enum EventType
	{
		kSystemStartupEvent(1),
		kDestinationVolumeMountedEvent(2),
		kSourceVolumeMountedEvent(3),
		kSystemShutdownEvent(4);
		
		private int eventTypeNum;
		
		EventType(int eventTypeNum)
		{
			this.eventTypeNum = eventTypeNum;
		}
		
		public int getIntValue()
		{
			return eventTypeNum;
		}
		
		/**
		 * Inverse of getIntValue, so 3 gives kSourceVolumeMountedEvent. Any code outside 1 to 4
		 * throws IllegalArgumentException.
		 */
		static public EventType getEnumForInt(int eventTypeNum)
		{
			switch (eventTypeNum)
			{
			case 1:
				return kSystemStartupEvent;
			case 2:
				return kDestinationVolumeMountedEvent;
			case 3:
				return kSourceVolumeMountedEvent;
			case 4:
				return kSystemShutdownEvent;
			default:
				throw new IllegalArgumentException("Unknown event type num "+eventTypeNum);
			}
		}
	}

	public abstract void setModel(SelectedEventsModel model);

	public abstract void setSelectedEvent(EventType eventType);

	public abstract void enableDestinationMountEvent(boolean enable);

}
