package com.jalvoto.java.util.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map with a fixed maximum capacity that evicts the least recently used key
 * once the capacity is reached.<br>
 * The keys are kept in a list ordered from most to least recently used; the
 * list is allocated up front with room for the maximum capacity.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class LruHashMap<K, V> 
{
	/**
	 * The initial HashMap size is maxCapacity times 1.4, so 16 asks for 22 buckets and 16 entries
	 * fit without a rehash.
	 */
	private static final double MAP_LOAD_FACTOR = 1.4;
	
	private final int 			m_maxCapacity ;
	private final HashMap<K,V> 	m_hashMap	;
	private final List<K> 		m_stack 	;

	public LruHashMap()
	{
		this(16);
	}

	public LruHashMap(int maxCapacity)
	{
		m_maxCapacity	= maxCapacity;
		
		m_hashMap		= new HashMap<K,V>((int) (maxCapacity * MAP_LOAD_FACTOR));
		// One spare slot over capacity, since put adds a key before the list is trimmed again.
		m_stack			= new ArrayList<K>(maxCapacity + 1);
	}

	public synchronized V get(K key)
	{
		V value ;

		// A key mapped to null counts as absent, and its recency is left unchanged.
		value = m_hashMap.get(key);
		if (value != null)
		{
			// this call has to search linearly, so will be a slowish op
			m_stack.remove(key);

			// put on first
			m_stack.add(0, key);
		}

		return value;
	}

	/**
	 * Add a new K/V pair.<br>
	 * When the map is at capacity, the least recently used entry is removed
	 * first.
	 * 
	 * @param key
	 * @param value
	 */
	public synchronized void put(K key, V value)
	{
		// Index 0 is the most recently used key, so index maxCapacity - 1 holds the least recently
		// used one. A key already held replaces its value without growing the map.
		if (m_stack.size() >= m_maxCapacity && !m_hashMap.containsKey(key))
		{
			// evict the least recently used key
			m_hashMap.remove(m_stack.remove(m_maxCapacity - 1));
		}

		m_hashMap.put(key, value);

		// ensure the key is kept on the stack only once
		if (m_stack.contains(key))
		{
			m_stack.remove(key);
		}

		// finally, add to ring
		m_stack.add(0, key);
	}

	public synchronized void remove(K key)
	{
		m_hashMap.remove(key);
		if (m_stack.contains(key))
			m_stack.remove(key);
	}
}
