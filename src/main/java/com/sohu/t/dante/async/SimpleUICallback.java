/*
 * Callback that can hold a task's publishing while isBlock returns true.
 */
package com.sohu.t.dante.async;

public interface SimpleUICallback extends SimpleTaskCallback{
	public boolean isBlock();
}
