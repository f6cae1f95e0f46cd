/*
 * Pairs the two lists that one parsed detail answer yields: the item's rows and its product maps.
 * The lists are kept as the given references, so later changes to them show through the getters.
 */
package com.zentetix.miacore.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A parsed detail answer: the item's rows (the item itself) and the products sold with it.
 */
public class MultiProductObject {

	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray;
	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productsArray;

	public MultiProductObject(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productsArray) {
		this.dataArray = dataArray;
		this.productsArray = productsArray;
	}

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getDataArray() {
		return dataArray;
	}

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getProductsArray() {
		return productsArray;
	}
}
