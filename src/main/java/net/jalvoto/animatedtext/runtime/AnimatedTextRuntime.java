/*
 * Keeps a per-thread reentrancy flag and LRU-bounded start times for typewriter and scramble keys;
 * beginGuard and endGuard must be called in pairs.
 */
package net.jalvoto.animatedtext.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AnimatedTextRuntime {
	private AnimatedTextRuntime() {}

	// Reentrancy guard
	private static final ThreadLocal<Boolean> GUARD = ThreadLocal.withInitial(() -> false);

	// Animation start times per key (LRU-bounded)
	private static final LruMap<String, Long> TW_START = new LruMap<>(1024);
	private static final LruMap<String, Long> SCR_START = new LruMap<>(1024);

	public static boolean isGuarded() { return Boolean.TRUE.equals(GUARD.get()); }

	public static long getOrInitTypeStart(String key, long nowMs) {
		// The first call's nowMs becomes the start time, and later calls return it until the key
		// is evicted.
		return TW_START.computeIfAbsent(key, k -> nowMs);
	}

	public static long getOrInitScrambleStart(String key, long nowMs) {
		return SCR_START.computeIfAbsent(key, k -> nowMs);
	}

	// LRU map
	static final class LruMap<K,V> extends LinkedHashMap<K,V> {
		private final int cap;
		/**
		 * Access order (true) lets each lookup refresh an entry, so the least recently used one is
		 * dropped once the size passes cap.
		 */
		LruMap(int c){ super(256, 0.75f, true); cap=c; }
		@Override protected boolean removeEldestEntry(Map.Entry<K,V> e){ return size()>cap; }
	}

	// Usage:
	// boolean prev = beginGuard(); try { ...; } finally { endGuard(prev); }
	public static boolean beginGuard() { boolean prev = isGuarded(); GUARD.set(Boolean.TRUE); return prev; }
	/**
	 * Restores the saved flag rather than clearing it, so a nested guard leaves the outer one
	 * active.
	 */
	public static void endGuard(boolean prev) { GUARD.set(prev); }
}
