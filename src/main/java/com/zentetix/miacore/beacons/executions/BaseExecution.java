package com.zentetix.miacore.beacons.executions;

import com.zentetix.miacore.beacons.Executor;

/**
 * One way of running a beacon action; the executor holds the action's parsed arguments.
 */
public abstract class BaseExecution {

	protected Executor executor;

	public BaseExecution(Executor executor) {
		this.executor = executor;
	}

	public abstract void execute();
}
