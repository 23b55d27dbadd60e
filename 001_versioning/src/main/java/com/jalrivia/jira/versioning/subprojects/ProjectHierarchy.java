/*
 * Represents one node of a project hierarchy tree that can be sent as JSON or XML, holding a
 * project's id, key, name, avatar, lead and category details plus optional issue counts. Children
 * sit in a TreeSet ordered by the order field, and adding a child marks the node as an expanded
 * folder. Fields are serialised directly through field access, and unknown JSON properties are
 * ignored when reading.
 */
package com.jalrivia.jira.versioning.subprojects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
public class ProjectHierarchy
{
    /**
     * The default is -1L rather than null, so the comparator's equals call on projectId works even
     * on a node whose id was never set.
     */
    private Long projectId = -1L;
    private String projectName = "";
    private String projectKey = "";
    private String avatarURL = "";
    private boolean folder = false;
    private boolean expanded = false;
    private int order = 0;
    /**
     * addIssueCount creates this list on first use, so it stays null until a count is added, and
     * it then keeps one entry per call in insertion order.
     */
    private List<Long> issueCounts;
    /**
     * folder and expanded become true on every call, even when the TreeSet rejects the child as
     * equal to one it already holds and this returns false.
     */
    public boolean add(ProjectHierarchy child)
    {
        boolean result = children.add(child);
        folder = true;
        expanded = true;
        return result;
    }

    public String getAvatarURL()
    {
        return avatarURL;
    }
    public void setAvatarURL(String avatarURL)
    {
        this.avatarURL = avatarURL;
    }

    public Set<ProjectHierarchy> getChildren()
    {
        return children;
    }

    /**
     * Children with the same projectId compare as 0, so the set keeps only the first of them;
     * otherwise a lower order sorts first.
     */
    private Set<ProjectHierarchy> children = new TreeSet<>(new Comparator<ProjectHierarchy>()
    {
        @Override
        public int compare(ProjectHierarchy o1, ProjectHierarchy o2)
        {
            if (o1.projectId.equals(o2.projectId))
                return 0;

            // When orders are equal but ids differ the result is 1, so both nodes stay: two
            // children with order 0 and ids 10001 and 10002 are both kept.
            return o1.order > o2.order? 1: o2.order > o1.order?-1:1;
        }
    });

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public Long getProjectId()
    {
        return projectId;
    }
    public void setProjectId(Long projectId)
    {
        this.projectId = projectId;
    }
    public String getProjectName()
    {
        return projectName;
    }
    public void setProjectName(String projectName)
    {
        this.projectName = projectName;
    }

    public String getProjectKey()
    {
        return projectKey;
    }
    public void setProjectKey(String projectKey)
    {
        this.projectKey = projectKey;
    }

    /**
     * Each call appends one count; the list starts with capacity 5.
     */
    public void addIssueCount(long count)
    {
        if (issueCounts == null)
            issueCounts = new ArrayList<>(5);
        issueCounts.add(count);
    }

    /**
     * These fields have setters but no getters here; they reach clients only through field-access
     * serialisation.
     */
    private String leadDisplayName;
    private String leadUsername;
    private String leadAvatarURL;
    private String projectCategoryName;

    public void setLeadDisplayName(String leadDisplayName)
    {
        this.leadDisplayName = leadDisplayName;
    }

    public void setLeadUsername(String leadUsername)
    {
        this.leadUsername = leadUsername;
    }

    public void setLeadAvatarURL(String leadAvatarURL)
    {
        this.leadAvatarURL = leadAvatarURL;
    }

    public void setProjectCategoryName(String projectCategoryName)
    {
        this.projectCategoryName = projectCategoryName;
    }

}
