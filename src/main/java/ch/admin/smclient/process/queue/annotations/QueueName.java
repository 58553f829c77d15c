/*
 * Runtime-retained CDI qualifier that names a JMS queue on fields, parameters or producer methods.
 * Its value takes part in matching, so strings must match exactly.
 */
package ch.admin.smclient.process.queue.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface QueueName {

	/**
	 * @return the JMS queue name
	 */
	String value();

}
