/*
 * Single callback that receives a flag for whether adapter work is in progress.
 */
package com.bravelix.activity.community;

public interface AdapterProgressObserver {

	public void inProgress(boolean progress);

}
