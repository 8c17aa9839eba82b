package com.privodex.smm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to define a model.
 * 
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Model
{
	public String map() default "";

	/**
	 * Required on every model; unlike map it has no default.
	 */
	public String name();

}
