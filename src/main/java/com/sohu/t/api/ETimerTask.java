/*
 * Adapts an ETimerObserver to java.util.TimerTask, forwarding each run to ETimerEvent.
 */
package com.sohu.t.api;

import java.util.TimerTask;

public class ETimerTask extends TimerTask
{
	ETimerObserver iObserver;
	
	public ETimerTask(ETimerObserver aObserver)
	{
		iObserver = aObserver;
	}
	
	@Override
	public void run()
	{
		iObserver.ETimerEvent();
	}
}
