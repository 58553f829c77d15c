/*
 * Empties SendMailEventQueue one event per scheduled run. Each run polls once, sleeps for the
 * event's delay on the calling scheduler thread, renders the template, resolves the recipient and
 * sends one HTML mail. A polled event is never put back, so a failed or interrupted send loses
 * that mail and leaves only a log entry.
 */
package ch.admin.smclient.process.event;

import ch.admin.smclient.monitoring.model.MonitoringUser;
import ch.admin.smclient.util.TemplateMerger;

import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Sends the queued monitoring mails, one per run: waits the event's delay, renders its Velocity
 * template and mails it as HTML to the context's "sendToUser" (own address, else the
 * organisation's) or, without one, to the administrator. The subject is the page's title.
 */
@Component
public class SendMailEventSender {

    private static final Logger log = LoggerFactory.getLogger(SendMailEventSender.class);
    /**
     * The reluctant group with DOTALL matches the first title even across line breaks: "<title>\n
     * Report \n</title>" gives "Report" after the trim below.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    private final SendMailEventQueue queue;
    private final JavaMailSender mailSender;
    private final String adminAddress;
    private final String fromAddress;

    public SendMailEventSender(SendMailEventQueue queue, JavaMailSender mailSender,
            @Value("${smclient.mail.admin}") String adminAddress, @Value("${smclient.mail.from}") String fromAddress) {
        this.queue = queue;
        this.mailSender = mailSender;
        this.adminAddress = adminAddress;
        this.fromAddress = fromAddress;
    }

    /**
     * fixedDelay counts from the end of the previous run, so an event's sleep also postpones the
     * next poll, and a full queue drains at most one mail per run.
     */
    @Scheduled(fixedDelay = 1000)
    public void sendNext() {
        SendMailEvent event = queue.poll();
        if (event == null) {
            return;
        }
        try {
            // A zero delay returns at once; a negative one throws IllegalArgumentException, which
            // the generic catch below logs.
            Thread.sleep(event.getDelay());
            String html = TemplateMerger.merge(event.getContext(), event.getTemplatePath());
            String to = recipient(event.getContext());
            MimeMessage mail = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(mail, StandardCharsets.UTF_8.name());
            helper.setFrom(fromAddress);
            helper.setTo(to);
            Matcher title = TITLE.matcher(html);
            // A page without a title gets an empty subject rather than no subject.
            helper.setSubject(title.find() ? title.group(1).trim() : "");
            // true marks the body as HTML instead of plain text.
            helper.setText(html, true);
            mailSender.send(mail);
            log.info("Mail {} sent to {}", event.getTemplatePath(), to);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so the thread that runs this task
            // can still see it.
            Thread.currentThread().interrupt();
            log.warn("Interrupted, mail {} not sent", event.getTemplatePath());
        } catch (Exception e) {
            log.error("Sending mail {} failed", event.getTemplatePath(), e);
        }
    }

    private String recipient(Map<String, Object> context) {
        // A context value other than a MonitoringUser fails this cast, and the caller logs it as a
        // failed send.
        MonitoringUser user = (MonitoringUser) context.get("sendToUser");
        if (user == null) {
            return adminAddress;
        }
        // The organisation's address is used when the user's own is null or blank.
        return user.isHasOwnEmail() ? user.getEmail() : user.getOrganization().getEmail();
    }
}
