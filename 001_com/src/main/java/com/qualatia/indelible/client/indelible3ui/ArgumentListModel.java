/*
 * Keeps an ordered list of argument strings and calls setChanged(source, true) after each change,
 * with the caller as the source. The bulk replace, the read-all, set and move steps lock the list.
 * Delete, insert, single get, size and clear do not lock it.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.util.ArrayList;

public class ArgumentListModel extends IndelibleChangeModel 
{
	private ArrayList<String>arguments;
	
	public ArgumentListModel()
	{
		arguments = new ArrayList<String>();
	}
	
	public void setArguments(Object source, String [] newArguments)
	{
		synchronized(arguments)
		{
			arguments.clear();
			for (String curArgument:newArguments)
				arguments.add(curArgument);
		}
		setChanged(source, true);
	}
	
	public String [] getArguments()
	{
		synchronized(arguments)
		{
			String [] returnArguments = new String[arguments.size()];
			returnArguments = arguments.toArray(returnArguments);
			return returnArguments;
		}
	}
	
	public int getNumArguments()
	{
		return arguments.size();
	}

	/**
	 * An index equal to the current size appends, so a row just added in the UI can be written
	 * before the list holds it. Any larger index throws.
	 */
	public void setArgument(Object source, int argument, String argumentString) 
	{
		synchronized(arguments)
		{
			if (argument == arguments.size())		// Handle the case where it's a new argument that was just added to the list
				arguments.add(argumentString);
			else
				arguments.set(argument, argumentString);
		}
		setChanged(source, true);
		
	}

	/**
	 * Example: in a five-item list, moving index 1 to drop position 4 first removes the item,
	 * which shifts later items left. It is then inserted at index 3, landing just before the item
	 * that was at 4.
	 */
	public void moveArgument(Object source, int sourcePosition, int destinationPosition)
	{
		synchronized(arguments)
		{
			/*
			 * We're dropping to the left of the destination position.  If we're moving right, we need to adjust for the removed element
			 */
			if (destinationPosition > sourcePosition)
				destinationPosition--;
			String moveArgument = arguments.remove(sourcePosition);
			arguments.add(destinationPosition, moveArgument);
		}
		setChanged(source, true);
		
	}

	public String getArgument(int argument) 
	{
		return arguments.get(argument);
	}

	public void deleteArgument(Object source, int deleteArgNum) 
	{
		arguments.remove(deleteArgNum);
		setChanged(source, true);
	}

	public void insertArgument(Object source, int argNum, String newArgument) 
	{
		arguments.add(argNum, newArgument);
		setChanged(source, true);
	}

	/**
	 * Reports the model itself as the change source, unlike the other mutators.
	 */
	public void clear()
	{
		arguments.clear();
		setChanged(this, true);
	}
}
