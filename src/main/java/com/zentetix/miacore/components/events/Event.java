/*
 * Pairs an event Type with the callback to run for it, and the nested Builder is how EventMap
 * creates instances.
 */
package com.zentetix.miacore.components.events;

public class Event {
	private Type type;
	private Executable executable;
	
	public Event(Type type, Executable executable) {
		this.type = type;
		this.executable = executable;
	}
	
	public Executable getExecutable() {
		return executable;
	}
	
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	/**
	 * Does nothing when no executable was given.
	 */
	public void execute(Object obj) {
		if (executable != null)
			executable.onExecute(obj);
	}
	
	/**
	 * Package-private, so only code in this package can build events; fields that are not set stay
	 * null.
	 */
	static class Builder {
	    private Type type;
	    private Executable executable;
	    
	    public Builder() {}
	
	    public Builder ofType(Type type) {
	        this.type = type;
	        return this;
	    }
	    
	    public Builder withExecutable(Executable executable) {
	        this.executable = executable;
	        return this;
	    }
	
	    public Event build() {
	        return new Event(type, executable);
	    }
	}
}
