/*
 * Plain holder pairing a name with a Long id in package-visible fields.
 */
package com.qualatia.indelible.client.operationqueue;

class Child	{
	String name;
	Long id;
		
	Child(String aName, Long aId)	{
		name = aName;
		id = aId;
	}
}
