package com.privodex.smm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to define model fields.
 * 
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Field
{
	public String map() default "";

	/**
	 * Omitting attributes yields a single REGULAR_FIELD entry, so the default array is never
	 * empty.
	 */
	public FieldAttribute[] attributes() default
	{ FieldAttribute.REGULAR_FIELD };

	/**
	 * Fields are non-nullable unless declared otherwise.
	 */
	public boolean nullable() default false;

	public boolean externalField() default false;

	// denotes the model afferent field type if annotated as externalField
	public Class externalModel() default Object.class;
        
        public String defvalue() default "";
        
        /**
         * Defaults to 255 when not given.
         */
        public int size() default 255;
}
