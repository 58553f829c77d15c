package ch.admin.smclient;

import ch.admin.smclient.process.queue.AbstractQueueReceiver;
import ch.admin.smclient.process.queue.StringMessage;
import ch.admin.smclient.process.queue.exception.SMClientJMSException;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.springframework.boot.autoconfigure.jms.DefaultJmsListenerContainerFactoryConfigurer;
import org.springframework.boot.autoconfigure.jms.artemis.ArtemisConfigurationCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.config.DefaultJmsListenerContainerFactory;
import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.SimpleMessageConverter;

/**
 * The JMS beans the queue senders and receivers name: the transacted listener container factory
 * (a failing listener has its message redelivered, in the end to the broker's DLQ), the converter
 * for {@link StringMessage}s and the embedded broker's redelivery delay.
 */
@Configuration
public class JmsConfiguration {

    /**
     * Redelivery waits this long: a receiver fails while the engine transaction that sent the
     * message has not committed yet.
     */
    private static final long REDELIVERY_DELAY_MILLIS = 1000;

    @Bean(AbstractQueueReceiver.BEAN_NAME_CUSTOMJMSCONTAINERFACTORY)
    public DefaultJmsListenerContainerFactory customJmsComtainerFactory(DefaultJmsListenerContainerFactoryConfigurer configurer,
            ConnectionFactory connectionFactory) {
        DefaultJmsListenerContainerFactory factory = new DefaultJmsListenerContainerFactory();
        // the configurer sets the converter bean below and, without JTA, a transacted session
        configurer.configure(factory, connectionFactory);
        return factory;
    }

    /**
     * Writes a {@link StringMessage} as a text message holding its JSON and reads it back; other
     * payloads as {@link SimpleMessageConverter} does. The auto-configured template uses it too.
     */
    @Bean
    public MessageConverter stringMessageConverter() {
        SimpleMessageConverter simple = new SimpleMessageConverter();
        return new MessageConverter() {
            @Override
            public Message toMessage(Object object, Session session) throws JMSException {
                return object instanceof StringMessage ? session.createTextMessage(object.toString()) : simple.toMessage(object, session);
            }

            @Override
            public Object fromMessage(Message message) throws JMSException {
                if (!(message instanceof TextMessage)) {
                    return simple.fromMessage(message);
                }
                try {
                    return StringMessage.buildFromMessage(message);
                } catch (SMClientJMSException e) {
                    throw new MessageConversionException("Not a StringMessage: " + e.getMessage(), e);
                }
            }
        };
    }

    @Bean
    public ArtemisConfigurationCustomizer redeliveryDelayCustomizer() {
        // Spring Boot's embedded broker has set "#" up with the dead-letter address DLQ already
        return configuration -> configuration.getAddressSettings().get("#").setRedeliveryDelay(REDELIVERY_DELAY_MILLIS);
    }
}
