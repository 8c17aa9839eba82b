/*
 * Groups warnings in a HashMap keyed by their referred object (matched by equals and hashCode),
 * appending each one to that object's list in arrival order. The key of the latest put is kept so
 * the last warning and its object's list can be fetched, and every warning is also passed on to an
 * optional second writer. No locking is done.
 */
package com.privodex.smm.warn.impl;

import com.privodex.smm.SMMException;
import com.privodex.smm.warn.SMMWarning;
import com.privodex.smm.warn.WarningOutputWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class StandardNonThreadSafeWarnOutputWriter implements
		WarningOutputWriter
{
	private HashMap<Object, List<SMMWarning>> warnmap = new HashMap<Object, List<SMMWarning>>();

	private Object lastkey = null;

	/**
	 * Receives each warning after it is stored here; null turns forwarding off.
	 */
	private WarningOutputWriter cloneto;

	public void setWarningOutputWriterToCloneTo(WarningOutputWriter toCloneTo)
	{
		cloneto = toCloneTo;
	}

	@Override
	public void putWarning(String warning, Object referredObject)
			throws SMMException
	{
		putWarning(new SMMWarning(warning, referredObject));
	}

	@Override
	public void putWarning(SMMWarning warning)
	{
		List<SMMWarning> warns = null;

		if (warnmap.containsKey(warning.getReferredObject()))
		{
			warns = warnmap.get(warning.getReferredObject());
			if (warns == null)
				warns = new ArrayList<SMMWarning>();
			warnmap.put(warning.getReferredObject(), warns);
		}
		else
		{
			warns = new ArrayList<SMMWarning>();
			warnmap.put(warning.getReferredObject(), warns);
		}
		lastkey = warning.getReferredObject();

		warns.add(warning);

		if (cloneto != null)
			cloneto.putWarning(warning);
	}

	@Override
	public void clearAllWarnings()
	{
		warnmap.clear();
	}

	@Override
	public void clearWarningsRelatedTo(Object referredObject)
	{
		if (warnmap.containsKey(referredObject))
			warnmap.remove(referredObject);
	}

	@Override
	public List<SMMWarning> getAllWarnings()
	{
		// A new list is built on each call, grouped in HashMap order, so warnings of different
		// objects are not in overall insertion order.
		List<SMMWarning> allw = new ArrayList<SMMWarning>();
		Collection<List<SMMWarning>> vals = warnmap.values();
		for (List<SMMWarning> l : vals)
			allw.addAll(l);

		return allw;
	}

	@Override
	public List<SMMWarning> getWarningsRelatedTo(Object referredObject)
	{
		// Returns the live stored list, or null when the object has no warnings.
		if (warnmap.containsKey(referredObject))
			return warnmap.get(referredObject);
		else
			return null;
	}

	@Override
	public List<SMMWarning> getLastWarningRelatedToSameObject()
	{
		if (lastkey != null && warnmap.containsKey(lastkey))
			return warnmap.get(lastkey);
		else
			return null;
	}

	@Override
	public SMMWarning getLastWarning()
	{
		// lastkey is not reset by either clear method, so this check makes a cleared key give
		// null; e.g. put for A, clear A, then null.
		if (lastkey != null && warnmap.containsKey(lastkey))
		{
			List<SMMWarning> awarns = warnmap.get(lastkey);
			if (awarns != null && awarns.size() > 0)
				return awarns.get(awarns.size() - 1);
		}
		return null;
	}
}
