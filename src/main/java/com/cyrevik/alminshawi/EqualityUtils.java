/*
 * Null-tolerant equality: two nulls are equal, otherwise first.equals(second) decides.
 */
package com.cyrevik.alminshawi;

final class EqualityUtils
	{
	static boolean areEqual(Object first, Object second)
		{
		return (first == null) ? (second == null) : first.equals(second);
		}
	}
