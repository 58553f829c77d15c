/*
 * Looks up five JMS queues by mapped name through container resource injection. It republishes
 * each one as a CDI producer qualified by @QueueName with that same name string, so injection
 * points pick a queue by the string.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.queue.annotations.QueueName;

import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.jms.Queue;

/**
 * Central lookup of all the JMS queues, producing each {@linkplain Queue}
 * under its {@link QueueName} qualifier.
 */
@ApplicationScoped
public class QueueLookup {

	@Resource(mappedName = "/jms/queue/validation")
	private Queue validationQueue;

	@Resource(mappedName = "/jms/queue/validation-prio")
	private Queue validationPriorityQueue;

	@Resource(mappedName = "/jms/queue/pdf")
	private Queue pdfQueue;

	@Resource(mappedName = "/jms/queue/pdf-prio")
	private Queue pdfPriorityQueue;

	@Resource(mappedName = "/jms/queue/DLQ")
	private Queue dlq;

	/**
	 * Each producer's qualifier value must stay equal to the mappedName of the field it returns,
	 * because injection points select the queue by this string alone.
	 */
	@Produces
	@QueueName("/jms/queue/validation")
	public Queue validation() {
		return validationQueue;
	}

	@Produces
	@QueueName("/jms/queue/validation-prio")
	public Queue validationPriority() {
		return validationPriorityQueue;
	}

	@Produces
	@QueueName("/jms/queue/pdf")
	public Queue pdf() {
		return pdfQueue;
	}

	@Produces
	@QueueName("/jms/queue/pdf-prio")
	public Queue pdfPriority() {
		return pdfPriorityQueue;
	}

	@Produces
	@QueueName("/jms/queue/DLQ")
	public Queue dlq() {
		return dlq;
	}
}
