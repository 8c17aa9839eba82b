package com.privodex.smm.warn;

import com.privodex.smm.SMMException;

import java.util.List;

/**
 * This class is the interface that a class acting like a reporter for library
 * warnings has to implement.
 * 
 *
 */
public interface WarningOutputWriter
{
	/**
	 * Adds a warning message for a referred object in the
	 * WarningOutputDevice.<br>
	 * The referred object can be any instance.<br>
	 * If a null object is set, an exception is thrown
	 * 
	 * @param w
	 * @param referredObject
	 * @throws SMMException
	 */
	public void putWarning(String w, Object referredObject) throws SMMException;

	/**
	 * Adds a warning to the WarningOutputDevice
	 * 
	 * @param w
	 *            : warning message
	 */
	public void putWarning(SMMWarning w);

	/**
	 * Clear all warnings that are present in the WarningOutputDevice registered
	 * to this WarningOutputWriter.
	 */
	public void clearAllWarnings();

	/**
	 * Clear all warnings that are related to the referred object.
	 * 
	 * @param referredObject
	 */
	public void clearWarningsRelatedTo(Object referredObject);

	/**
	 * Get a list containing all the warnings that are present.
	 * 
	 * @return
	 */
	public List<SMMWarning> getAllWarnings();

	/**
	 * Get a list containing all warnings that are related to the passed in
	 * object.
	 * 
	 * @param referredObject
	 * @return
	 */
	public List<SMMWarning> getWarningsRelatedTo(Object referredObject);

	/**
	 * Get the last warning in insertion order
	 * 
	 * @return
	 */
	public SMMWarning getLastWarning();

	/**
	 * Get the last warning list related to same referred object
	 * 
	 * @return
	 */
	public List<SMMWarning> getLastWarningRelatedToSameObject();
}
