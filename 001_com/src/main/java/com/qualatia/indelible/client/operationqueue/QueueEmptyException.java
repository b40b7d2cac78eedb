/*
 * A checked exception carrying no message, cause or extra state.
 */
package com.qualatia.indelible.client.operationqueue;

public class QueueEmptyException extends Exception
{
}
