/*
 * Keeps the HashMap and an inverse map in step, so that each value points back to a single key.
 * put drops any older pair with the same key or the same value before adding the new one; remove
 * unlinks both directions.
 */
package psdi.pluss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one map kept as a hash map with its inverse.
 */
public class BijectiveHashMap<K, V> extends HashMap<K, V> implements BijectiveMap<K, V>
{
	private final Map<V, K> inverse = new HashMap<V, K>();

	public BijectiveHashMap()
	{
	}

	public Object rightToLeft(Object value)
	{
		return inverse.get(value);
	}

	public boolean containsValue(Object value)
	{
		return inverse.containsKey(value);
	}

	public void associate(K key, V value)
	{
		put(key, value);
	}

	public V put(K key, V value)
	{
		// Putting (k2, v) while (k1, v) exists removes k1 first, so v never has two keys.
		K oldKey = inverse.remove(value);
		if (oldKey != null)
		{
			super.remove(oldKey);
		}
		V oldValue = super.put(key, value);
		if (oldValue != null)
		{
			// The value this key had before is unlinked from the inverse, so it no longer points
			// back to this key.
			inverse.remove(oldValue);
		}
		inverse.put(value, key);
		return oldValue;
	}

	public V remove(Object key)
	{
		V value = super.remove(key);
		inverse.remove(value);
		return value;
	}
}
