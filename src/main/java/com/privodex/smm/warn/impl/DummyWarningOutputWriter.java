package com.privodex.smm.warn.impl;

import com.privodex.smm.SMMException;
import com.privodex.smm.warn.SMMWarning;
import com.privodex.smm.warn.WarningOutputWriter;

import java.util.List;

/**
 * This implementation of the WarningOutputWriter is just a fake implementation
 * as it does not writes on any WarningOutputDevice.
 * 
 */
public class DummyWarningOutputWriter implements WarningOutputWriter
{
	/**
	 * This implementation of the putWarning method does not produce any warning
	 * to the output device.
	 */
	@Override
	public void putWarning(String w, Object referredObject) throws SMMException
	{

	}

	@Override
	public void clearAllWarnings()
	{

	}

	@Override
	public void clearWarningsRelatedTo(Object referredObject)
	{

	}

	@Override
	public List<SMMWarning> getAllWarnings()
	{
		// Getters here return null rather than an empty list, so callers must check for null
		// before iterating.
		return null;
	}

	@Override
	public List<SMMWarning> getWarningsRelatedTo(Object referredObject)
	{
		return null;
	}

	@Override
	public SMMWarning getLastWarning()
	{
		return null;
	}

	@Override
	public List<SMMWarning> getLastWarningRelatedToSameObject()
	{
		return null;
	}

	/**
	 * Discards the warning; nothing is kept or checked, so later getters still return null.
	 */
	@Override
	public void putWarning(SMMWarning w)
	{

	}

}
