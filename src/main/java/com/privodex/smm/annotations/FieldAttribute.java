package com.privodex.smm.annotations;

/**
 * This enum is used to define the attributes of model fields.
 * 
 * 
 */
public enum FieldAttribute
{
	/**
	 * Several may be combined, since Field.attributes() takes an array.
	 */
	UNIQUE, PRIMARY_KEY, REGULAR_FIELD;
}
