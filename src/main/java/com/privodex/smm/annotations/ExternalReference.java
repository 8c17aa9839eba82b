package com.privodex.smm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to define the behavior when attempting to delete an
 * object referred by (foreign) other model types.<br>
 * In case of BLOCK_DELETION , deleting of the referred object is forbidden.<br>
 * In case of CASCADE DELETION deleting of the referred object also causes the
 * deletion of objects that refer to it which are not blocked deletion.
 * 
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExternalReference
{
	/**
	 * Required, since it has no default; the class of the object this field refers to.
	 */
	public Class<?> externalObject();

	/**
	 * Unless set otherwise, deleting the referred object cascades to the object holding this
	 * field.
	 */
	public ExternalReferenceType type() default ExternalReferenceType.CASCADE_DELETION;
}
