package com.cyrevik.alminshawi;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator
	{
	private static final AtomicInteger lastId = new AtomicInteger();

	/** A number no earlier call returned. */
	static int next()
		{
		// Ids start at 1. The atomic increment keeps them distinct across threads.
		return lastId.incrementAndGet();
		}
	}
