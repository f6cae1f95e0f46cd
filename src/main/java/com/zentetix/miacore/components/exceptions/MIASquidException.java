/*
 * Exception whose message joins the squid expression and a message, labelled "squid exp :" and
 * "message :".
 */
package com.zentetix.miacore.components.exceptions;

public class MIASquidException extends Exception {

	private static final long serialVersionUID = -7577404839566391077L;
	
	public MIASquidException(String squid_exp, String message) {
		super("squid exp : " + squid_exp + " message : " + message);
	}
}
