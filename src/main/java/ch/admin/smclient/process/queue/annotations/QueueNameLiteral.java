/*
 * Builds a QueueName qualifier at runtime from a string, for selecting a queue dynamically.
 * AnnotationLiteral derives equals and hashCode from value().
 */
package ch.admin.smclient.process.queue.annotations;

import java.beans.ConstructorProperties;

import javax.enterprise.util.AnnotationLiteral;

public class QueueNameLiteral extends AnnotationLiteral<QueueName> implements QueueName {

	private final String name;

	@Override
	public String value() {
		return this.name;
	}

	@ConstructorProperties({ "name" })
	public QueueNameLiteral(String name) {
		this.name = name;
	}
}
