/*
 * Collects SendMailEvent instances published as Spring application events into a thread-safe FIFO
 * queue. A consumer drains the queue with poll, checking isEmpty to see whether anything is left.
 */
package ch.admin.smclient.process.event;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class SendMailEventQueue {

    private static final Logger log = LoggerFactory.getLogger(SendMailEventQueue.class);
    private final Queue<SendMailEvent> mailEventQueue = new ConcurrentLinkedQueue<>();

    @EventListener
    public boolean offer(SendMailEvent mailEvent) {
        log.debug("add mailEvent: {}", mailEvent);
        // ConcurrentLinkedQueue is unbounded, so offer returns true for any non-null event.
        return mailEventQueue.offer(mailEvent);
    }

    public SendMailEvent poll() {
        // Returns null instead of blocking when no event is waiting.
        return mailEventQueue.poll();
    }

    public boolean isEmpty() {
        return mailEventQueue.isEmpty();
    }
}
