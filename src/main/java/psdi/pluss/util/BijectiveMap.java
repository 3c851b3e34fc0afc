package psdi.pluss.util;

import java.util.Map;

/**
 * A one-to-one map: each value belongs to one key, so a value leads back to its key.
 */
public interface BijectiveMap<K, V> extends Map<K, V>
{
	/** The key of the value, null if no key has it. */
	public Object rightToLeft(Object value);

	/** Puts the pair, dropping any pair that had the key or the value. */
	public void associate(K key, V value);
}
