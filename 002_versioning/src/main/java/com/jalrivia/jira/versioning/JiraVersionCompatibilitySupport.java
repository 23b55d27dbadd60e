/*
 * Hides differences in the Jira issue search API across major versions. The constructor reads the
 * running version, then resolves by reflection the SearchResults accessor for the issue list. Both
 * steps throw a RuntimeException on failure, so a compatibility object never exists without its
 * method handle. The search methods pass through to SearchService, and extractIssues calls the
 * resolved accessor.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.sal.api.ApplicationProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstracts JIRA API function calls to ensure compatibility with different JIRA
 * versions. Use this class to interact with JIRA API related to issue search
 * which are supposed to work with different JIRA versions.
 *
 */

public class JiraVersionCompatibilitySupport {
    private static final Logger log = LoggerFactory.getLogger(JiraVersionCompatibilitySupport.class);
    private final SearchService searchService;
    private Integer majorVersion;
    private Integer minorVersion;
    private Method getResultsMethod;
    private Method getIssuesMethod;

    public JiraVersionCompatibilitySupport(ApplicationProperties applicationProperties, SearchService searchService) {
        this.searchService = searchService;
        parseVersion(applicationProperties);
        initMethods();
    }

    public Integer getMajorVersion() {
        return majorVersion;
    }

    private void parseVersion(ApplicationProperties applicationProperties) {
        final String version = applicationProperties.getVersion();
        try {
            // Only the leading "major.minor" digits are read: "8.20.1" gives major 8 and minor 20.
            // If the text does not match, find returns false and group throws, which the catch
            // below turns into a failed construction.
            final Pattern versionPattern = Pattern.compile("^(\\d+)\\.(\\d+)");
            final Matcher matcher = versionPattern.matcher(version);
            matcher.find();
            majorVersion = Integer.decode(matcher.group(1));
            minorVersion = Integer.decode(matcher.group(2));
        } catch (Exception e) {
            log.error("Can't decode major and minor version number from:" + version);
            throw new RuntimeException(e);
        }
    }

    private void initMethods() {
        try {
            // Versions above 7 use getResults and older versions use getIssues. Only one Method
            // field is set, and extractIssues must test the same condition so it never calls the
            // unset one.
            if (majorVersion > 7) {
                this.getResultsMethod = SearchResults.class.getMethod("getResults");
            } else {
                this.getIssuesMethod = SearchResults.class.getMethod("getIssues");
            }
        } catch (NoSuchMethodException e) {
            log.error("Can't get method references using reflection", e);
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    public List<Issue> searchIssues(ApplicationUser user, Query jqlQuery, PagerFilter pagerFilter) {
        return extractIssues(search(user, jqlQuery, pagerFilter));
    }

    public SearchResults search(ApplicationUser user, Query jqlQuery, PagerFilter pagerFilter) {
        return this.searchService.search(user, jqlQuery, pagerFilter);
    }

    @Nonnull
    public List<Issue> searchIssuesWithoutUser(Query queryWithoutUser, PagerFilter pagerFilter) {
        // Searches with a null user, as countIssues also does.
        return extractIssues(search(null, queryWithoutUser, pagerFilter));
    }

    public int countIssues(Query jqlClauseQuery, PagerFilter pagerFilter) {
        SearchResults results = search(null, jqlClauseQuery, pagerFilter);
        // getTotal is the total number of matching issues, which can exceed the page that
        // pagerFilter limits.
        return results.getTotal();
    }

    public List<Issue> extractIssues(SearchResults results) {
        try {
            if(majorVersion > 7) {
                // getResults is used for major versions above 7
                return (List<Issue>) getResultsMethod.invoke(results);
            } else {
                return (List<Issue>) getIssuesMethod.invoke(results);
            }            
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("Can't get issue list from SearchResults", e);
            throw new RuntimeException(e);
        }
    }

}
