package com.syviren.build.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that runs the flows' delayed steps; a step may sleep for minutes, so threads are not capped.
 */
public class InheThreadPool {

	public static final ExecutorService threadPool = Executors.newCachedThreadPool();
}
