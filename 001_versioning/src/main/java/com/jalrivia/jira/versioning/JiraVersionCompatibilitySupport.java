/*
 * Reads the host major and minor version once at construction and picks, by reflection, the
 * SearchResults accessor that returns the issue list. Every search method runs
 * SearchService.search and passes the results through that one accessor. The constructor must
 * decode the version before initMethods, because the accessor choice reads majorVersion.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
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
 * The method of SearchResults that returns the issues differs between Jira versions.
 * We can't recompile for several Jira version all the code that depends upon the Searcher
 * => Use Reflection to switch method on different kind of jira system
 */
public class JiraVersionCompatibilitySupport {

    private static final Logger log = LoggerFactory.getLogger(JiraVersionCompatibilitySupport.class);
    private final SearchService searchService;
    private Integer majorVersion;
    private Integer minorVersion;
    private Method getResults;
    private Method getIssues;

    public JiraVersionCompatibilitySupport(ApplicationProperties applicationProperties, SearchService searchService) {
        this.searchService = searchService;
        decodeJIRAVersion(applicationProperties);
        initMethods();
    }

    public Integer getMajorVersion() {
        return majorVersion;
    }



    /**
     * The regex takes the leading two numbers, so "8.20.1" gives major 8 and minor 20. A string
     * with no match makes group() throw, and that is wrapped in a RuntimeException, so
     * construction fails.
     */
    private void decodeJIRAVersion(ApplicationProperties salAppProperties) {
        String versionString = salAppProperties.getVersion();
        try {
            String versionRegex = "^(\\d+)\\.(\\d+)";
            Pattern versionPattern = Pattern.compile(versionRegex);
            Matcher versionMatcher = versionPattern.matcher(versionString);
            versionMatcher.find();
            majorVersion = Integer.decode(versionMatcher.group(1));
            minorVersion = Integer.decode(versionMatcher.group(2));

        } catch (Exception e) {
            log.error("Can't decode major and minor version number from:" + versionString);
            throw new RuntimeException(e);
        }
    }

    /**
     * Only one of the two Method fields is set: getResults above major 7 and getIssues otherwise,
     * so 7.13 uses getIssues and 8.0 uses getResults.
     */
    private void initMethods() {
        try {
            if (majorVersion > 7)
                getResults = SearchResults.class.getMethod("getResults");
            else
                getIssues = SearchResults.class.getMethod("getIssues");
        } catch (NoSuchMethodException e) {
            log.error("Can't get method references using reflection", e);
            throw new RuntimeException(e);
        }
    }


    @Nonnull
    public List<Issue> search(ApplicationUser applicationUser, Query jqlQuery, PagerFilter pagerFilter) throws SearchException {
        SearchResults searchResults = getSearchResults(applicationUser, jqlQuery, pagerFilter);
        return getIssuesFromSearchResult(searchResults);
    }

    public SearchResults getSearchResults(ApplicationUser applicationUser, Query jqlQuery, PagerFilter pagerFilter) throws SearchException {
        return searchService.search(applicationUser, jqlQuery, pagerFilter);
    }

    @Nonnull
    public List<Issue> searchOverrideSecurity(Query jqlQuery, PagerFilter pagerFilter) throws SearchException {
        // Passes a null user to SearchService.search.
        SearchResults searchResults = getSearchResults(null, jqlQuery, pagerFilter);
        return getIssuesFromSearchResult(searchResults);
    }

    public int getIssueCount(Query jqlQuery, PagerFilter pagerFilter) throws SearchException {
        SearchResults searchResults = getSearchResults(null, jqlQuery, pagerFilter);
        // Reads the total from the results and extracts no issues, so it does not need the
        // reflected accessor.
        return searchResults.getTotal();
    }

    public List<Issue> getIssuesFromSearchResult(SearchResults searchResults) {
        try {
            // Uses the same major-version test as initMethods, so the Method invoked is always the
            // one that was set; the cast to List<Issue> is unchecked.
            if (majorVersion > 7)
                return (List<Issue>) this.getResults.invoke(searchResults);
            else
                return (List<Issue>) this.getIssues.invoke(searchResults);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Access failures and exceptions thrown inside the accessor are both rethrown
            // unchecked.
            log.error("Can't get issue list from SearchResults", e);
            throw new RuntimeException(e);
        }
    }


}
