/*
 * Exception whose message reads, for uid c1 and message boom, "component uid : c1 message : boom".
 */
package com.zentetix.miacore.components.exceptions;

public class MIAComponentException extends Exception {

	private static final long serialVersionUID = -7577404839566391077L;
	
	public MIAComponentException(String component_uid, String message) {
		super("component uid : " + component_uid + " message : " + message);
	}
}
