/*
 * Receives a task's result or progress notice through feedback.
 */
package com.sohu.t.dante.async;

public interface SimpleTaskCallback {
	public void feedback(Object result);
}
