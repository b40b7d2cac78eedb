/*
 * Serializable holder for a root's info text, absolute flag and numeric ID.
 */
package com.qualatia.indelible.client.operationqueue;

import java.io.Serializable;

class RootInfo implements Serializable
{
	private static final long serialVersionUID = 5509160179415632595L;
	String rootInfo;
	boolean absolute;
	long rootID;
}
