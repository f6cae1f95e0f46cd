package com.zentetix.miacore.core;

import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ManipulateDataSets
{

	/**
	 * This method converts a list of hashmaps into a copyonwrite concurrent hashmap
	 * 
	 * @param data
	 *            The data to be converted
	 * @return the converted data
	 **/

	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converListToCopyOnArrayList(ArrayList<HashMap<String, String>> data)
	{
		// Each map is copied, so later changes to the result do not reach the input maps. A null
		// element becomes an empty map, but a null list throws NullPointerException.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		for (HashMap<String, String> map : data)
		{
			newList.add(converMapToConcurrentMap(map));
		}

		return newList;
	}

	/**
	 * this method converts a given copyoncurrentarraylist into a normal hashmap arraylist
	 * 
	 * @param dataset
	 *            a dataset in copyOnwriteArraylist of hashmaps
	 * **/

	public static ArrayList<HashMap<String, String>> converCopyOnArrayListToList(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataset)
	{

		ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();

		for (ConcurrentHashMap<String, String> map : dataset)
		{
			newList.add(converConcurrentMapToMap(map));
		}

		return newList;
	}

	/**
	 * This method converts a mapConcurrent as an input into a map and returns back that which is converted
	 * 
	 * @param inMap
	 *            The original ConcurrentHashmap
	 * @return The converted hashmap
	 * **/

	public static HashMap<String, String> converConcurrentMapToMap(ConcurrentHashMap<String, String> inMap)
	{
		HashMap<String, String> outMap = new HashMap<String, String>();

		if (inMap != null)
		{
			if (inMap.size() > 0)
			{
				for (Map.Entry<String, String> entry : inMap.entrySet())
				{
					outMap.put(entry.getKey(), entry.getValue());
				}
			}
		}

		return outMap;
	}

	/**
	 * This method converts a hashmap as an input into a ConcurrentHashMap
	 * 
	 * @param inMap
	 *            The original hashmap
	 * @return The converted hashmap
	 **/

	public static ConcurrentHashMap<String, String> converMapToConcurrentMap(HashMap<String, String> inMap)
	{

		// ConcurrentHashMap rejects null keys and values, so a null key or value in inMap makes
		// put throw NullPointerException. A null or empty input gives an empty map.
		ConcurrentHashMap<String, String> outMap = new ConcurrentHashMap<String, String>();

		if (inMap != null)
		{
			if (inMap.size() > 0)
			{
				for (Map.Entry<String, String> entry : inMap.entrySet())
				{
					outMap.put(entry.getKey(), entry.getValue());
				}
			}
		}

		return outMap;

	}

	/**
	 * This method sorts the hashmaps by passing the specific wished sort way parameters to the passed parameters
	 * 
	 * @param passedMap
	 *            The HashMap which is intended to be sorted
	 * @param byParam
	 *            "byValue" sorts by value (keys and values swapped), anything else sorts by key
	 * @return The sorted map
	 */

	public static TreeMap<String, String> sortMap(HashMap<String, String> passedMap, String byParam)
	{

		TreeMap<String, String> sortedMap = null;
		// Sort in Alphabitical order

		if (byParam.trim().equalsIgnoreCase("byValue"))
		{
			// Values become keys, so entries with equal values collapse to one, and which key
			// survives depends on HashMap iteration order.
			HashMap<String, String> swappedMap = new HashMap<String, String>();

			for (Map.Entry<String, String> entry : passedMap.entrySet())
			{
				swappedMap.put(entry.getValue(), entry.getKey());
			}

			sortedMap = new TreeMap<String, String>(swappedMap);

		}
		else
		{
			sortedMap = new TreeMap<String, String>(passedMap);
		}
		

		return sortedMap;

	}

	/**
	 * This method eliminates the too many occurances of the same tab.
	 * 
	 * @param dataSet
	 *            The dataset for filtering the duplicate elements
	 * @return The filtered set
	 */

	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminateDuplicates(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, String searchKey)
	{

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> returnDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		try
		{
			if (Utils.isNotEmpty(searchKey))
			{
				if (dataSet != null)
				{
					if (dataSet.size() > 1)
					{

						// Keeps the first row for each distinct value of searchKey, in the
						// original order. Rows that lack the key all share the null value and keep
						// only the first.
						ArrayList<Integer> valueIndexes = new ArrayList<Integer>();

						ArrayList<String> searchValues = new ArrayList<String>();

						for (int i = 0; i < dataSet.size(); i++)
						{
							String tabName = dataSet.get(i).get(searchKey);
							if (!searchValues.contains(tabName))
							{
								valueIndexes.add(i);
								searchValues.add(tabName);
							}
						}

						for (Integer tabIndex : valueIndexes)
						{
							returnDataSet.add(dataSet.get(tabIndex));
						}

						// Only lists of two or more rows are rebuilt. Smaller lists, an empty
						// searchKey, or an exception return the same input instance.
						dataSet = returnDataSet;

					}

				}

			}

		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}

		return dataSet;
	}

	/** This method eliminates the duplicate items of the hashmaps **/
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> removeDuplicates(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> input)
	{

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tempInput = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		// Maps are compared by content, so rows with equal entries merge. The HashSet does not
		// keep the input order.
		HashSet<ConcurrentHashMap<String, String>> hs = new HashSet<ConcurrentHashMap<String, String>>();
		hs.addAll(input);
		tempInput.addAll(hs);
		return tempInput;

	}

	/**
	 * This method sorts the pased map by its values
	 * 
	 * @param passedMap
	 *            The map to be sorted
	 * @return The sorted map
	 * */

	public static LinkedHashMap<String, String> sortHashMapByValues(HashMap<String, String> passedMap)
	{

		LinkedHashMap<String, String> sortedMap = null;

		// Keys are sorted so that ties in value go to the alphabetically first key, for example
		// {b=1, a=1, c=0} gives c=0, a=1, b=1. Each value scans the keys, so the cost grows with
		// the square of the size.
		List mapKeys = new ArrayList(passedMap.keySet());
		List mapValues = new ArrayList(passedMap.values());

		// A null value sorts first instead of failing the sort.
		Collections.sort(mapValues, new Comparator<Object>() {
			public int compare(Object a, Object b) {
				return a == null ? (b == null ? 0 : -1) : b == null ? 1 : ((String) a).compareTo((String) b);
			}
		});
		Collections.sort(mapKeys);

		sortedMap = new LinkedHashMap();

		Iterator valueIt = mapValues.iterator();

		while (valueIt.hasNext())
		{

			Object val = valueIt.next();

			Iterator keyIt = mapKeys.iterator();

			while (keyIt.hasNext())
			{
				Object key = keyIt.next();
				String comp1 = passedMap.get(key);
				String comp2 = (String) val;
				if (comp1 == null ? comp2 == null : comp1.equals(comp2))
				{
					// The break right after the remove is required: going on with keyIt after
					// changing mapKeys would throw ConcurrentModificationException. Removing the
					// key also keeps a key from being matched to a second equal value.
					mapKeys.remove(key);
					sortedMap.put((String) key, (String) val);
					break;
				}

			}

		}

		return sortedMap;

	}

}
