/*
 * Base for components that repeat step() on a worker thread of their own. open starts the worker,
 * and run calls onStart, loops until stopped is set or the thread is interrupted, then calls
 * onStop. quit stops the worker and joins it.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.utils.Log2;

public abstract class LoopThread extends BaseMediaComponent implements Runnable {

	private Thread worker;
	
	protected abstract void step();
	
	@Override
	public void run() {
		AcsStatistic.nativeThreadCheckerUpdate(tag + "-" + 
		        logPrefix, 1/* Thread Run Enter */);
		onStart();
		while ((!stopped) && (!Thread.currentThread().isInterrupted())) {
			try {
				// Exceptions from step are discarded and the loop goes on, so a failing step
				// repeats until the worker is stopped or interrupted.
				step();
			} catch (Exception e) {
			}
		}
		onStop();
		AcsStatistic.nativeThreadCheckerUpdate(tag + "-" + 
		        logPrefix, 2/* Thread Run Exit */);
	}
	
	protected abstract void onStart();
	
	protected abstract void onStop();
	
	@Override
	public boolean process(Object data) {
		return false;
	}

	public LoopThread(String tag, int mediaType, FilterListener downstream) {
		super(tag, mediaType, downstream);
	}
	
	@Override
	public void open(Bundle params) {
		super.open(params);
		// The null check stops a second open from starting another thread while one exists.
		if (worker == null) {
			worker = new Thread(this, tag);
			worker.start();
		}
	}
	
	
	@Override
	public void interrupt() {
		super.interrupt();
		if (worker != null) {
			Log2.info(tag, logPrefix + "[Thread] interrupt.");
			worker.interrupt();
		}
	}
	
	@Override
	public void quit() {
		if (worker != null) {
			try {
				stopped = true;
				long start = Clock.now();
				Log2.info(tag, logPrefix + "[Thread] quit.");
				worker.interrupt();
				// join waits until onStop has finished; if the wait is interrupted, the method
				// returns early, but finally still clears worker.
				worker.join();
				long end = Clock.now();
				Log2.info(tag, logPrefix + "[Thread] exit. t=" + (end - start));
			} catch (Exception e) {
				return;
			} finally {
				worker = null;
			}
		}
	}

}
