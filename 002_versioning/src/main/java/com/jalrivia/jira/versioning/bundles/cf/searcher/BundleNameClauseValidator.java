/*
 * Validates JQL clauses on the bundle field before a query runs. Only equality operators,
 * including the EMPTY forms, are accepted, and an unsupported operator ends validation with a
 * single error. Each resolved literal that is not EMPTY must identify an existing bundle by
 * numeric ID, by name, or by text of the form "name (id)". Each literal that matches no bundle
 * adds an error, and an empty message set means the clause is valid.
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

public class BundleNameClauseValidator implements ClauseValidator {

    private JqlOperandResolver operandResolver;
	private BundleService bundleService;
	
    BundleNameClauseValidator(BundleService bundleService, JqlOperandResolver operandResolver)
    {
        this.operandResolver = operandResolver;
        this.bundleService= bundleService;
    }

    @Nonnull
    public MessageSet validate(ApplicationUser searcher, @Nonnull TerminalClause terminalClause)
    {
        final MessageSet messages = new MessageSetImpl();
        final I18nHelper i18n = getI18nHelper(searcher);

        final Operator operator = terminalClause.getOperator();
        final String name = terminalClause.getName();

        // Returns at once, so the values of a clause with a bad operator are never checked.
        if (!supportsOperator(operator))
        {
            messages.addErrorMessage(i18n.getText("jira.jql.clause.does.not.support.operator", operator.getDisplayString(), name));
            return messages;
        }

        final Operand operand = terminalClause.getOperand();
        // A null list from the resolver leaves the message set empty for values.
        final List<QueryLiteral> values = operandResolver.getValues(searcher, operand, terminalClause);

        if (values != null)
        {
            for (final QueryLiteral literal : values)
            {

                // EMPTY literals are skipped.
                if (literal.isEmpty())
                {
                    continue;
                }
                
                BundleImp bundle = null;
                try {
	                // A long literal is treated only as an ID and narrowed with intValue; a
	                // NotFoundException is caught below, leaving bundle null and producing the
	                // error.
	                Long longValue = literal.getLongValue();
	                if(longValue!=null) {
	                	// Direct lookup by bundle ID
	                	bundle = new BundleImp(bundleService.getBundle(longValue.intValue()));
	                } else {
	                	String value = literal.asString();
	                	
	                	try {
	                		// A string such as "12" that names an existing ID is accepted and
	                		// skips the error check. If the ID is unknown, the service's
	                		// NotFoundException reaches the outer catch, so no name lookup is
	                		// tried and the literal is reported.
	                		int bundleID = Integer.parseInt(value);
	                		if(bundleService.getBundle(bundleID) != null)
	                			continue;
	                	} catch(NumberFormatException nfe) {
	                		// not an ID - look the value up by name below
	                	}
	                	
		                // Since the literal is a String we check if we can perform a lookup against the data provider.
		                bundle = bundleService.getBundle(value);
	
						// Text before the last '(' is used as the name, so "Release A (42)" is
						// looked up as "Release A".
						if(bundle == null && value != null) {
		                	// If the value could not be found, it might be an Bundle string from my velocity/javascript
		                	// code which looks like "bundleName (numerical id)", just in case try searching for bundleName
		            		int valueEndIdx = value.lastIndexOf('(');
		            		if(valueEndIdx > -1) {
		            			bundle = bundleService.getBundle(value.substring(0, valueEndIdx).trim());
		            		}
		                }
	                }
                } catch(NotFoundException ex) {
                	
                }
                
                // The error quotes the literal as the user wrote it.
                if (bundle==null)
                {
                    messages.addErrorMessage(i18n.getText("jira.jql.clause.select.option.does.not.exist", literal.asString(), name));
                }
            }
        }

        return messages;
    }

    private boolean supportsOperator(Operator operator)
    {
        // Operators are checked against Jira's equality-with-empty operator set.
        return OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY.contains(operator);
    }

    private I18nHelper getI18nHelper(ApplicationUser searcher)
    {
        // Creates a new I18nBean for the searcher on each validation.
        return new I18nBean(searcher);
    }
}
