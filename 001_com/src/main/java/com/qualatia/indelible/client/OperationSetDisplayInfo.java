/*
 * Serializable pair of an operation set's ID and display name, set in the constructor and read
 * through getters.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.oid.OperationSetID;

import java.io.Serializable;

public class OperationSetDisplayInfo implements Serializable {

	static final long serialVersionUID = 8691527731619624969L;
	
	OperationSetID id;
	String name;
	
	public OperationSetDisplayInfo(OperationSetID inID, String inName)
	{
		id = inID;
		name = inName;
	}
	
	public OperationSetID getID()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}



}
