/*
 * Calls an observer repeatedly on a java.util.Timer thread: Start schedules the one task with a
 * first delay and then a fixed interval, and Stop cancels the timer, so neither can be restarted.
 */
package com.sohu.t.api;

import java.util.Timer;

/**
 * 定时器
 */
public class ETimer
{
	private Timer iTimer;
	private int iInterval;
	ETimerTask iTimerTask;
	
	public ETimer(ETimerObserver aObserver, int aInterval)
	{
		iInterval = aInterval;
		iTimer = new Timer();
		iTimerTask = new ETimerTask(aObserver);
	}
	
	public void Start()
	{
		Start(iInterval);
	}
	
	public void Start(int aSchedule)
	{
		iTimer.schedule(iTimerTask, aSchedule, iInterval);
	}
	
	public void Stop()
	{
		iTimer.cancel();
	}
}
