/*
 * Keeps only the latest non-null warning in a one-slot list, and the getters return that list
 * itself, so callers who change it change this writer's state.
 */
package com.privodex.smm.warn.impl;

import com.privodex.smm.SMMException;
import com.privodex.smm.warn.SMMWarning;
import com.privodex.smm.warn.WarningOutputWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a sample implementation of the WarningOutputWriter interface
 * which implements a very simple mean to keep track of warnings.
 * 
 *
 */
public class MonoWarnOutputWriter implements WarningOutputWriter
{
	private List<SMMWarning> myWarning = new ArrayList<SMMWarning>(1);

	// keeps only the most recent warning
	private void internalPut(SMMWarning w)
	{
		// A null warning is ignored and leaves any earlier warning in place.
		if (w != null)
		{
			// Size is only ever 0 or 1, so the first warning is added and each later one
			// overwrites slot 0.
			if (myWarning.size() == 1)
				myWarning.set(0, w);
			else
				myWarning.add(w);
		}
	}

	@Override
	public void putWarning(String warning, Object referredObject)
			throws SMMException
	{
		// SMMWarning's constructor throws SMMException for a null referredObject, so nothing is
		// stored then.
		putWarning(new SMMWarning(warning, referredObject));

		return;
	}

	@Override
	public void putWarning(SMMWarning warning)
	{
		internalPut(warning);
	}

	@Override
	public void clearAllWarnings()
	{
		myWarning.clear();
	}

	@Override
	public void clearWarningsRelatedTo(Object referredObject)
	{
		// Ignores referredObject and empties the list just as clearAllWarnings does.
		myWarning.clear();
	}

	@Override
	public List<SMMWarning> getAllWarnings()
	{
		return myWarning;
	}

	@Override
	public List<SMMWarning> getWarningsRelatedTo(Object referredObject)
	{
		return myWarning;
	}

	@Override
	public SMMWarning getLastWarning()
	{
		return myWarning.size() == 1 ? myWarning.get(0) : null;
	}

	@Override
	public List<SMMWarning> getLastWarningRelatedToSameObject()
	{
		return myWarning;
	}
}
