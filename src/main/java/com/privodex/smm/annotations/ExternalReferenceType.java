package com.privodex.smm.annotations;

/**
 * This enum is used to define the behavior when attempting to delete an
 * object referred by (foreign) other model types.<br>
 * In case of BLOCK_DELETION , deleting of the referred object is forbidden.<br>
 * In case of CASCADE DELETION deleting of the referred object also causes the
 * deletion of objects that refer to it which are not blocked deletion.
 * 
 *
 */
public enum ExternalReferenceType
{
	/**
	 * Exactly two behaviours; ExternalReference.type() yields one of these, CASCADE_DELETION by
	 * default.
	 */
	BLOCK_DELETION, CASCADE_DELETION;
}
