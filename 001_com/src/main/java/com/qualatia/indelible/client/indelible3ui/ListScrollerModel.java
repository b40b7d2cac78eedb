/*
 * Describes a list source for a scroller, which hands out items by index, reports an item count
 * and a maximum index, and takes property-change listeners for a named property.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeListener;

public interface ListScrollerModel<T> {
	public static final String kNumItemsPropertyName = "ListScrollerModel.numItems";
	public static final String kItemsUpdatedProperty = "ListScrollerModel.itemsUpdated";
	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
	public T getItemAtIndex(int index);
	public int getNumItems();
	public int getMaxIndex();
}
