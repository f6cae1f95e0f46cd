/*
 * A checked IOException subtype whose only state is the detail message passed to its constructor.
 */
package com.zentetix.miacore.core.http;

import java.io.IOException;

public class Base64DataException extends IOException {

	public Base64DataException(String detailMessage) {
		super(detailMessage);
	}

}
