/*
 * Exception whose message joins its three parts, e.g. "component uid : a action name : b message :
 * c".
 */
package com.zentetix.miacore.components.exceptions;

public class MIAComponentActionExecutorException extends Exception {

	private static final long serialVersionUID = -7577404839566391077L;

	public MIAComponentActionExecutorException(String component_uid, String action_name, String message) {
		super("component uid : " + component_uid + " action name : " + action_name + " message : " + message);
	}

}
