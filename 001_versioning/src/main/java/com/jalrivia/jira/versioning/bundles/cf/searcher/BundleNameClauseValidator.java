/*
 * Validates a JQL clause on the bundle field before it is run. It first rejects any operator
 * outside the equality-with-empty set, then resolves the clause operand to literals and checks
 * that each one names an existing bundle. A literal can be a numeric id, a bundle name, or a name
 * followed by a parenthesised suffix that is cut off for a second lookup. Problems are collected
 * into a MessageSet rather than thrown, so one call reports every literal that matches no bundle.
 */
package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.I18nBean;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.bundles.BundleService;

import java.util.List;

import javax.annotation.Nonnull;

public class BundleNameClauseValidator implements ClauseValidator
{
    /**
     * The resolver turns the clause operand (single value, list or function) into literals, and
     * the service answers both id and name lookups.
     */
    private JqlOperandResolver operandResolver;
    private BundleService bundleService;

    BundleNameClauseValidator(BundleService bundleService, JqlOperandResolver operandResolver)
    {
        this.operandResolver = operandResolver;
        this.bundleService = bundleService;
    }

    @Override
    @Nonnull
    public MessageSet validate(ApplicationUser user, @Nonnull final TerminalClause terminalClause)
    {
        final MessageSet messageSet = new MessageSetImpl();
        final I18nHelper i18n = getI18n(user);
        final Operator operator = terminalClause.getOperator();
        final String fieldName = terminalClause.getName();

        // The operator is checked first, so an unsupported operator returns only that one message
        // and no literal is ever resolved.
        if (!handlesOperator(operator))
        {
            messageSet.addErrorMessage(i18n.getText("jira.jql.clause.does.not.support.operator", operator.getDisplayString(), fieldName));
            return messageSet;
        }

        //validate that the value is a valid value for the field.
        final Operand operand = terminalClause.getOperand();

        // A null result from the resolver skips the value checks and returns an empty message set.
        final List<QueryLiteral> literals = operandResolver.getValues(user, operand, terminalClause);
        if (literals != null)
        {
            for (QueryLiteral literal : literals)
            {
                // Empty literals, as produced by the EMPTY operand, are accepted because the
                // operator set allows empty checks.
                if (literal.isEmpty())
                    continue;
                BundleImp bundle = null;
                try {
                    // A numeric literal is looked up by id; a NotFoundException from the lookup is
                    // caught below and leaves bundle null, which produces the error.
                    Long id = literal.getLongValue();
                    if (id != null) {
                        bundle = new BundleImp(bundleService.getBundle(id.intValue()));
                    } else {
                        String bundleName = literal.asString();
                        try {
                            // A string that parses as an int is accepted when a bundle has that
                            // id; a NotFoundException from this lookup jumps to the outer catch,
                            // so the name lookups below are skipped and the error is reported.
                            int bundleId = Integer.parseInt(bundleName);
                            if (bundleService.getBundle(bundleId) != null)
                                continue;
                        } catch (NumberFormatException ignored) {}
                        bundle = bundleService.getBundle(bundleName);
                        if (bundle == null && bundleName != null) {
                            // Example: "Core (2.1)" finds no bundle by its full name, so the text
                            // before the last '(' is trimmed to "Core" and looked up again.
                            int versionIndex = bundleName.lastIndexOf('(');
                            if (versionIndex > -1) {
                                bundle = bundleService.getBundle(bundleName.substring(0, versionIndex).trim());
                            }
                        }
                    }
                } catch (NotFoundException ignored) {}
                // No bundle matches the literal
                if (bundle == null)
                {
                    // One error is added for each literal that matches no bundle, naming both the
                    // literal and the field.
                    messageSet.addErrorMessage(i18n.getText("jira.jql.clause.select.option.does.not.exist", literal.asString(), fieldName));
                }
            }
        }
        return messageSet;
    }

    /**
     * Check that we handle the operator appropriately.
     * @param operator validate that we can handle the operator.
     *
     * @return true if we can handle the operator.
     */
    private boolean handlesOperator(Operator operator)
    {
        // The operator has to be in the platform's set of equality operators plus the empty
        // checks; any other operator is rejected by validate.
        return OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY.contains(operator);
    }

    /**
     * Get the internationalization helper.
     *
     * @param user the active user.
     * @return the I18nHelper bean.
     */
    private I18nHelper getI18n(ApplicationUser user)
    {
        // A new helper is built on every call, so messages use the given user's locale.
        return new I18nBean(user);
    }
}
