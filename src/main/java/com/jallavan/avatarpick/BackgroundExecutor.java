/*
 * Runs submitted tasks on one shared pool of 15 threads; extra tasks wait in its queue until a
 * thread is free.
 */
package com.jallavan.avatarpick;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

	private static final int threadCount = 15;
	private static ExecutorService executor = Executors.newFixedThreadPool(threadCount);

	public static void execute(Runnable task) {
		executor.execute(task);
	}

}
