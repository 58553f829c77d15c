package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.springframework.stereotype.Component;

@Component
public class RuleAccessor {
    public HierarchicalConfiguration<ImmutableNode> findRule(Message message, Usecase usecase) { throw new UnsupportedOperationException("TODO"); }
    public boolean doesPDFGenerationRuleExist(Message message, Usecase usecase) { throw new UnsupportedOperationException("TODO"); }
    public boolean doesCSVGenerationRuleExist(Message message, Usecase usecase) { throw new UnsupportedOperationException("TODO"); }
}
