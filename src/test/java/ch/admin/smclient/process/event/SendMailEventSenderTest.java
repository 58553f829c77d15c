/*
 * Builds a SendMailEventSender by hand, without a Spring context, with a JavaMailSenderImpl
 * pointed at GreenMail's SMTP port. It queues one error-notification event and checks the single
 * mail that sendNext produces: its recipient, its subject and the text rendered from the context
 * map.
 */
package ch.admin.smclient.process.event;

import static org.assertj.core.api.Assertions.assertThat;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.monitoring.model.MonitoringUser;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.service.ProductVersion;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mail.javamail.JavaMailSenderImpl;

class SendMailEventSenderTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @Test
    void errorMailGoesToTheOrganisationOfAUserWithoutOwnEmail() throws Exception {
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost("localhost");
        // GreenMail's SMTP port comes from ServerSetupTest, so the sender must read it from the
        // running server.
        mailSender.setPort(greenMail.getSmtp().getPort());
        SendMailEventQueue queue = new SendMailEventQueue();
        SendMailEventSender sender = new SendMailEventSender(queue, mailSender, "admin@example.org", "smclient@example.org");

        Message message = new Message();
        message.setMessageId("M-4711");
        message.setRecipientId("T1-000011-1");
        ProcessState state = new ProcessState();
        state.setErrorText("no sedex receipt received in time");
        Map<String, Object> context = new HashMap<>();
        context.put("sendToUser", new MonitoringUser("T1-000011-1", "Muster", null,
                new MonitoringUser.Organization(1L, "BSV", "bsv@example.org")));
        // The context entries are the values the template renders: the user's name, the message id
        // and recipient, the system name and the error text.
        context.put("message", message);
        context.put("state", state);
        context.put("system", "Sedex");
        context.put("productVersion", new ProductVersion("1.0"));
        queue.offer(new SendMailEvent(10L, "/monitoring/error-notification-mail.xhtml", context));

        // The mail is read right after this call without any waiting, so sendNext must take the
        // queued event and hand it to the SMTP server before it returns.
        sender.sendNext();

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertThat(received).hasSize(1);
        assertThat(received[0].getAllRecipients()).extracting(Object::toString).containsExactly("bsv@example.org");
        assertThat(received[0].getSubject()).contains("M-4711");
        assertThat((String) received[0].getContent())
                .contains("Dear Muster", "M-4711 to T1-000011-1 failed in Sedex", "no sedex receipt received in time");
    }
}
