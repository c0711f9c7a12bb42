package com.telvator.bfglib;

import java.util.Hashtable;

/**
 * Looks up values in nested Hashtables by a slash-separated path, e.g. "800/images".
 */
public class NSObjectPathWalker
{
	private Hashtable<?,?> dictionary;

	public static NSObjectPathWalker initWithDictionary(Hashtable<?,?> dictionary)
	{
		NSObjectPathWalker walker = new NSObjectPathWalker();
		walker.dictionary = dictionary;
		return walker;
	}

	/**
	 * Returns the value at the path, or null when a part is missing or a step is not a table.
	 */
	public Object objectFromPath(String path)
	{
		Object current = dictionary;
		for (String part : path.split(bfgConsts.kPathSeparator))
		{
			if (!(current instanceof Hashtable))
			{
				return null;
			}
			current = ((Hashtable<?,?>)current).get(part);
		}
		return current;
	}
}
