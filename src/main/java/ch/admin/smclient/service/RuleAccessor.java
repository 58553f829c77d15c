/*
 * Finds the triage rule for a message's mandant and use case by scanning that mandant's domains
 * and their rules in configuration order; the first rule whose usecase, type and subtype match
 * wins. The pdf and csv checks read a boolean attribute from that same rule, and findRuleAndDomain
 * also returns the domain name so Triage can resolve the rule's folder within that domain.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.repository.FileRepository;

import java.util.Objects;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.springframework.stereotype.Component;

/**
 * Finds the triage rule of a message's mandant for a use case: the first rule of the mandant's
 * domains whose type and subtype match the message's ({@code *} matches any).
 */
@Component
public class RuleAccessor {

    private final FileRepository fileRepository;

    public RuleAccessor(FileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    public HierarchicalConfiguration<ImmutableNode> findRule(Message message, Usecase usecase) {
        Pair<String, HierarchicalConfiguration<ImmutableNode>> found = findRuleAndDomain(message, usecase);
        // Keeps only the rule and drops the domain name.
        return found == null ? null : found.getSecond();
    }

    public boolean doesPDFGenerationRuleExist(Message message, Usecase usecase) {
        HierarchicalConfiguration<ImmutableNode> rule = findRule(message, usecase);
        // A missing pdf attribute counts as false, as does a missing rule.
        return rule != null && rule.getBoolean("[@pdf]", false);
    }

    public boolean doesCSVGenerationRuleExist(Message message, Usecase usecase) {
        HierarchicalConfiguration<ImmutableNode> rule = findRule(message, usecase);
        return rule != null && rule.getBoolean("[@csv]", false);
    }

    /**
     * The matching rule with the name of the domain that holds it, null when no rule matches.
     */
    Pair<String, HierarchicalConfiguration<ImmutableNode>> findRuleAndDomain(Message message, Usecase usecase) {
        String sedexId = message.getMandant().getSedexId();
        // Domains are read in the order the mandant lists them and rules in the order each domain
        // lists them, so moving a rule earlier changes which one matches.
        for (HierarchicalConfiguration<ImmutableNode> domain : fileRepository.getMandant(sedexId).configurationsAt("domain")) {
            for (HierarchicalConfiguration<ImmutableNode> rule : domain.configurationsAt("rule")) {
                // The use case is compared by its enum name; a rule without a usecase attribute
                // never matches because equals with null is false.
                if (usecase.name().equals(rule.getString("[@usecase]"))
                        && matches(rule.getString("[@type]"), message.getMessageType())
                        && matches(rule.getString("[@subtype]"), message.getSubMessageType())) {
                    return new Pair<>(domain.getString("[@name]"), rule);
                }
            }
        }
        return null;
    }

    private static boolean matches(String pattern, String value) {
        // Besides the "*" wildcard, Objects.equals makes a missing attribute match a null message
        // type, so a rule with no type matches only messages without one.
        return "*".equals(pattern) || Objects.equals(pattern, value);
    }
}
