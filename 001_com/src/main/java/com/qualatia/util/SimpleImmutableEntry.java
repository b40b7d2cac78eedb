package com.qualatia.util;

import java.util.AbstractMap;
import java.util.Map;

/**
 * A serializable key/value pair that cannot be changed, e.g. a property passed over RMI.
 */
public class SimpleImmutableEntry<K, V> extends AbstractMap.SimpleImmutableEntry<K, V>
{
	private static final long serialVersionUID = -1722946102766185231L;

	public SimpleImmutableEntry(K key, V value)
	{
		super(key, value);
	}

	public SimpleImmutableEntry(Map.Entry<? extends K, ? extends V> entry)
	{
		super(entry);
	}
}
