/*
 * A LinkedHashMap in access order that drops its least recently used entry once a put takes it
 * past maxSize: with maxSize 2, put a, put b, get a, put c evicts b.
 */
package com.sohu.t.dante.tools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最近最少使用缓存：超过容量时丢弃最久未被访问的项
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private int maxSize;

	public LRUCache(int maxSize) {
		// accessOrder为true，get也会把该项移到最新
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	// 缩略图任务在后台线程存取，故加锁
	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
