/*
 * Contract each chain component meets so FilterManager can configure, feed, open, start, interrupt
 * and quit it.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

public interface FilterListener {
	
	void setEnabled(boolean b);

	void setParam(String name, Object value);

	boolean process(Object data);
	
	void open(Bundle params);

	void start();
	
	void interrupt();
	
	void quit();
}
