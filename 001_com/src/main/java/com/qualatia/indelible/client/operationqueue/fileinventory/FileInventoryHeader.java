/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.qualatia.indelible.client.operationqueue.fileinventory;

public class FileInventoryHeader
{
}
