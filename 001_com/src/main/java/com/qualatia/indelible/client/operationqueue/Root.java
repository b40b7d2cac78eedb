/*
 * Plain holder for one root's number, ID and info text, set once by its constructor.
 */
package com.qualatia.indelible.client.operationqueue;

class Root
{
	int rootNum;
	long rootID;
	String info;
	Root(int rootNum, long rootID, String info)
	{
		this.rootNum = rootNum;
		this.rootID = rootID;
		this.info = info;
	}
}
