/*
 * Logs the milliseconds elapsed between checkpoints on the DEBUG channel; each log call measures
 * from the last log, reset or construction.
 */
package com.zentetix.miacore.utils;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class ExecutionTimeCounter  {
	private long time = 0;
	public ExecutionTimeCounter(){
		time = System.currentTimeMillis();
	}
	
	public void log(String log){
		if(log!=null){
			// time briefly holds the interval before it is set back to now; a null label skips
			// both steps, so the next interval also covers this one.
			time = System.currentTimeMillis() - time;
			Logger.onChannel(Channel.DEBUG, "@ " + log + " : " + time);
			time = System.currentTimeMillis();
		}
		
	}
	
	public void reset(){
		time = System.currentTimeMillis();
	}
}
