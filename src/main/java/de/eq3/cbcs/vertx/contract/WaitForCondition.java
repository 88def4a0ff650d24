package de.eq3.cbcs.vertx.contract;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A deployment unit so marked is deployed only once the named condition is in the shared set
 * "deployment.conditions".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(WaitForConditions.class)
public @interface WaitForCondition
{
	String value();
}
