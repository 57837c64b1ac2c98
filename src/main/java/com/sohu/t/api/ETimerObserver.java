/*
 * Callback that ETimerTask runs on each timer tick, on the Timer's own thread.
 */
package com.sohu.t.api;

/**
 * 定时器观察者接口
 */
public interface ETimerObserver
{
	abstract public void ETimerEvent();
}
