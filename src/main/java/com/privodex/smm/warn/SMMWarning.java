package com.privodex.smm.warn;

import com.privodex.smm.SMMException;

/**
 * This class represent a warning that can be external to the library set of
 * warnings.<br>
 * Is is not considered an exception.<br>
 * It can conveniently used in all warning cases that should be taken into
 * account but does not have to cause a failure of what happened
 * 
 *
 */
public class SMMWarning
{
	/**
	 * Shared by all instances and never reset, so ids keep growing for the life of the class; the
	 * first warning gets id 0.
	 */
	private static long progressiveNumber = 0;

	private long id;

	private String message;

	/**
	 * The creating class or object that reports the warning
	 */
	private Object referredObject;

	/**
	 * Construct the warning injecting the referred object<br>
	 * The referredObject parameters cannot be NULL, otherwise the constructor
	 * will throw an SMMException
	 * 
	 * @param message
	 * @param obj
	 * @throws SMMException
	 */
	public SMMWarning(String message, Object obj) throws SMMException
	{
		if (obj == null)
			throw new SMMException("Null Referred Object in SMMWarning");

		this.message = message;

		this.referredObject = obj;

		// Post-increment: this warning takes the current value, so ids run 0, 1, 2 in construction
		// order.
		id = progressiveNumber++;
	}

	/**
	 * Get the warning message
	 * 
	 * @return
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Get the warning referred object
	 * 
	 * @return
	 */
	public Object getReferredObject()
	{
		return referredObject;
	}

	/**
	 * Get Unique warning number id
	 * 
	 * @return
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Check if the warn object is related to the specified one
	 * 
	 * @param wrng
	 *            the warning to check
	 * @return true is fitness is a match
	 */
	public boolean isRelated(SMMWarning wrng)
	{
		// A null referred object on the other warning counts as unrelated; otherwise the other
		// warning's referred object decides through its equals.
		return wrng.getReferredObject() != null ? wrng.getReferredObject()
				.equals(referredObject) : false;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SMMWarning other = (SMMWarning) obj;
		// Equality rests only on id; message and referred object are not compared.
		if (id != other.id)
			return false;
		return true;
	}
	

}
