package com.norterex.external.control;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an extension entry point run in the session flow. A blank value
 * takes the manifest generator's default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XMimEntryPoint
{
	String name() default "";

	String author() default "";

	String description() default "";

	String category() default "";

	String institution() default "";

	String version() default "";

	String website() default "";

	String icon() default "";

	String tip() default "";

	Class<?>[] outputTypes() default {};

	String[] outputNames() default {};
}//end XMimEntryPoint
