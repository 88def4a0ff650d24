package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A getter whose value is stored under name. An embedded property stores what the getter named by
 * subproperty returns on the value instead of the value itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
	int order();

	String name();

	String type();

	boolean embedded() default false;

	String subproperty() default "";
}
