/*
 * Measures milliseconds between start() and stop(); tripTime returns stopTime minus startTime,
 * both 0 until set, so start then stop should run first.
 */
package com.ixrotor.utils;

public class Timer
{
	private long startTime = 0;
	private long stopTime = 0;

	public void start()
	{
		startTime = System.currentTimeMillis();
	}

	public void stop()
	{
		stopTime = System.currentTimeMillis();
	}

	public long tripTime()
	{

		return stopTime - startTime;

	}

}
