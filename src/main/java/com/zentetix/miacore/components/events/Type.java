/*
 * Event kinds; EventFactory keeps a map for every value except NULL.
 */
package com.zentetix.miacore.components.events;

public enum Type {
	NULL,
	WILL_APPEAR,
	DID_APPEAR,
	WILL_DISAPPEAR,
	DID_DISAPPEAR,
	SEND_DATA,
	SEND_OUTPUT_DATA
}
