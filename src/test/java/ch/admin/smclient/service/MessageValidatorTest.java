/*
 * Tests the validator on a repository copied from the sample home, so schemas and sending
 * definitions come from the project's "home" directory. Receipt files are written with a chosen
 * status code, and the test checks which receipt type the validator maps each code to. Schema
 * checks run on in-memory xml wrapped in an InputSource. Sending rights are tested with messages
 * built by hand, varying only the mandant, the recipient and the sub-type.
 */
package ch.admin.smclient.service;

import static ch.admin.smclient.service.TestMessages.message;
import static org.assertj.core.api.Assertions.assertThat;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageValidator.ReceiptType;
import ch.admin.smclient.service.repository.FileRepository;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * Receipt codes, schema validation and sending rights, on a copy of the sample home.
 */
class MessageValidatorTest {

    @TempDir
    Path tmp;
    MessageValidator validator;

    @BeforeEach
    void setUp() throws Exception {
        FileRepository fileRepository = TestMessages.repository(tmp);
        // The validator and its process configuration share the same file repository, so both read
        // the same copied home.
        validator = new MessageValidator(fileRepository, new MessageProcessConfiguration(fileRepository));
    }

    @Test
    void mapsReceiptStatusCodes() throws Exception {
        // Each code stands for one class: 100 is success, 601 information, 202 error and 401
        // fatal. 150 falls in none of them and maps to UNKNOWN.
        assertThat(receipt("100")).isEqualTo(ReceiptType.SUCCESS);
        assertThat(receipt("601")).isEqualTo(ReceiptType.INFORMATION);
        assertThat(receipt("202")).isEqualTo(ReceiptType.ERROR);
        assertThat(receipt("401")).isEqualTo(ReceiptType.FATAL);
        assertThat(receipt("150")).isEqualTo(ReceiptType.UNKNOWN);
        File unreadable = Files.writeString(tmp.resolve("receipt_x.xml"), "<receipt>").toFile();
        // A receipt that can't be parsed ("<receipt>" is never closed) also yields UNKNOWN rather
        // than an exception.
        assertThat(validator.isPositiveReceipt(unreadable)).isEqualTo(ReceiptType.UNKNOWN);
    }

    @Test
    void validatesAgainstTheRepositorySchemas() throws Exception {
        // A valid sample returns the shared noError instance itself, so isSameAs rather than
        // equality is checked.
        assertThat(validator.checkValidFile("T1-000001-1", source(Files.readString(Path.of("home/samples/message-1001.xml"))), "message.xml"))
                .isSameAs(ValidationResult.noError());

        // Swapping the ISO birth date for the dotted form breaks the date type in the schema. The
        // result is INVALID_MESSAGE with at least one error text.
        ValidationResult invalid = validator.checkValidFile("T1-000001-1",
                source(message("m1", "T1-000001-1", "T1-000002-1").replace("1980-04-12", "12.04.1980")), "message.xml");
        assertThat(invalid.getStatusCode()).isEqualTo(StatusCode.INVALID_MESSAGE);
        assertThat(invalid.getErrors()).isNotEmpty();

        // A root in a namespace that has no schema in the repository is also reported as
        // INVALID_MESSAGE.
        ValidationResult unknownNamespace = validator.checkValidFile("T1-000001-1", source("<message xmlns='urn:unknown'/>"), "message.xml");
        assertThat(unknownNamespace.getStatusCode()).isEqualTo(StatusCode.INVALID_MESSAGE);
    }

    @Test
    void sendsOnlyBetweenParticipantsOfTheDefinition() {
        // Only the pair 1 to 2 is allowed for type 1001 / 000101; a recipient or mandant of 3 is
        // refused. An unknown sub-type "999999" is refused even between allowed participants.
        assertThat(validator.canSend(message1001("T1-000001-1", "T1-000002-1"))).isTrue();
        assertThat(validator.canSend(message1001("T1-000001-1", "T1-000003-1"))).isFalse();
        assertThat(validator.canSend(message1001("T1-000003-1", "T1-000002-1"))).isFalse();
        Message unknownType = message1001("T1-000001-1", "T1-000002-1");
        unknownType.setSubMessageType("999999");
        assertThat(validator.canSend(unknownType)).isFalse();
    }

    private ReceiptType receipt(String statusCode) throws Exception {
        // Only statusCode and messageId are written; the file name carries the code so that each
        // call gets its own file.
        File file = Files.writeString(tmp.resolve("receipt_" + statusCode + ".xml"), "<receipt xmlns='http://www.ech.ch/xmlns/eCH-0090/1'>"
                + "<statusCode>" + statusCode + "</statusCode><messageId>m1</messageId></receipt>").toFile();
        return validator.isPositiveReceipt(file);
    }

    private static InputSource source(String xml) {
        return new InputSource(new StringReader(xml));
    }

    /**
     * The mandant acts as the sender in canSend, and type 1001 with sub-type 000101 is the pair
     * the sample definition knows.
     */
    private static Message message1001(String mandant, String recipientId) {
        Message message = new Message();
        message.setMandant(new Mandant(mandant));
        message.setRecipientId(recipientId);
        message.setMessageType("1001");
        message.setSubMessageType("000101");
        return message;
    }
}
