/*
 * Stand-in for the Android support library's ArraySet (no reachable registry serves it):
 * a Set, with java.util.HashSet doing the work.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E>
	{
	}
