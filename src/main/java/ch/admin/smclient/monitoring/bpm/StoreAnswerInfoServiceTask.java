/*
 * Handles a received monitoring answer. It parses the protocol receipt with the message producer
 * of the eCH-0058 v4 receive process and takes the first message produced. That message's
 * productVersion text becomes the user info. It then marks the sM-Client side as successful and
 * stores the info in userInfo, where MonitoringHistoryUpdater picks it up.
 */
package ch.admin.smclient.monitoring.bpm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.basic.SmclientDelegate;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.MessageProducer;
import ch.admin.smclient.service.MessageProducerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StoreAnswerInfoServiceTask extends SmclientDelegate {

   private static final Logger log = LoggerFactory.getLogger(StoreAnswerInfoServiceTask.class);
   private static final String INFO_NO_REPO = "repo info not available";

   @Autowired
   private MessageProducerFactory messageProducerFactory;

   @Override
   protected void doExecute(SmclientExecution smce) throws Exception {
      log.debug("Entering " + this.getClass().getSimpleName());

      File answerFile = smce.getProtocolReceipt();
      MessageProducer messageProducer = messageProducerFactory.getInstance(DomainParameters.ECH0058V4.getReceiveProcessName());
      // Only the first value of the producer's map is used; an empty map throws
      // IllegalStateException naming the file, and with several entries the map's iteration order
      // decides.
      Message answer = messageProducer.parseMessageToSend(answerFile).values().stream().findFirst().orElseThrow(() -> new IllegalStateException("Unable to create message object from " + answerFile));

      Document parsedDocument = answer.getParsedDocument();
      String answerInfo = null;
      try {
         answerInfo = getInfoAsString(parsedDocument);
      } catch (IOException e) {
         // A lookup failure yields the same placeholder as a missing productVersion node, so
         // userInfo is never null after this task.
         answerInfo = INFO_NO_REPO;
      }

      // smcStatus is set true whatever the answer contains, once parsing has produced a message.
      smce.setVariable("smcStatus", true);
      smce.setVariable("userInfo", answerInfo);
   }

   private String getInfoAsString(Document parsedDocument) throws IOException {
      String answerInfoXPath = "//ns:productVersion";
      return Optional.ofNullable(MessageParser.findNode(parsedDocument, answerInfoXPath))
                     .map(Node::getText)
                     .orElse(INFO_NO_REPO);
   }
}
