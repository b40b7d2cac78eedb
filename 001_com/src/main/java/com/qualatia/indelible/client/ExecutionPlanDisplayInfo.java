/*
 * Serializable pair of a plan's ID and name, so a plan can be listed or shown without loading it;
 * both values are fixed at construction.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.oid.ExecutionPlanID;

import java.io.Serializable;

public class ExecutionPlanDisplayInfo implements Serializable
{
	static final long serialVersionUID = 1126192783962944890L;
	ExecutionPlanID id;
	String name;

	public ExecutionPlanDisplayInfo(ExecutionPlanID inID, String inName)
	{
		this.id = inID;
		this.name = inName;
	}
	
	public ExecutionPlanID getID()
	{
		return id;
	}
	public String getName()
	{
		return name;
	}
	
	
}
