/*
 * Builds one node of a component tree for JSON. Callers set the node's fields, attach child nodes
 * with add, and may append issue counts. Children live in a TreeSet whose comparator both orders
 * them and decides which ones are duplicates. So order, name, componentId and isVirtual must be
 * set before a node is added, because changing them afterwards does not re-sort the set. A node
 * becomes an expanded folder once anything is added to it.
 */
package com.jalrivia.jira.versioning.subcomponents;

import com.jalrivia.jira.versioning.data.UserWithAvatar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A node of a project's component hierarchy (real and virtual components), returned as JSON,
 * as ProjectHierarchy is for projects. The root node stands for the project (componentId -1).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
public class ComponentHierarchy
{
    private Long componentId = -1L;
    private int linkId = -1;
    private String name = "";
    private String title = "";
    private String tooltip;
    private boolean isVirtual = false;
    private boolean folder = false;
    private boolean expanded = false;
    private int order = 0;
    private List<Long> issueCounts;
    private UserWithAvatar lead;

    /**
     * Marks the node as an expanded folder even when the set rejects the child as a duplicate and
     * returns false.
     */
    public boolean add(ComponentHierarchy componentHierarchy)
    {
        boolean result = children.add(componentHierarchy);
        folder = true;
        expanded = true;
        return result;
    }

    public Set<ComponentHierarchy> getChildren()
    {
        return children;
    }

    /**
     * Two children count as the same, and the second add is dropped, only when componentId and
     * isVirtual both match, so a real and a virtual component with one id can sit side by side.
     * Otherwise children sort by order ascending, then by name ignoring case, then by componentId,
     * then real before virtual. Example: order 0 and names "core" and "Core" with ids 10004 and
     * 10003 give byName 0, so 10003 comes first.
     */
    private Set<ComponentHierarchy> children = new TreeSet<>(new Comparator<ComponentHierarchy>()
    {
        @Override
        public int compare(ComponentHierarchy o1, ComponentHierarchy o2)
        {
            if (o1.componentId.equals(o2.componentId) && o1.isVirtual == o2.isVirtual)
                return 0;

            if (o1.order != o2.order)
                return o1.order > o2.order? 1: -1;
            int byName = o1.name.compareToIgnoreCase(o2.name);
            return byName != 0? byName: o1.componentId.equals(o2.componentId)? Boolean.compare(o1.isVirtual, o2.isVirtual): o1.componentId.compareTo(o2.componentId);
        }
    });

    public Long getComponentId()
    {
        return componentId;
    }
    public void setComponentId(Long componentId)
    {
        this.componentId = componentId;
    }

    public int getLinkId()
    {
        return linkId;
    }
    public void setLinkId(int linkId)
    {
        this.linkId = linkId;
    }

    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isVirtual()
    {
        return isVirtual;
    }
    public void setIsVirtual(boolean isVirtual)
    {
        this.isVirtual = isVirtual;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }

    public void setLead(UserWithAvatar lead)
    {
        this.lead = lead;
    }

    /**
     * The list is created on the first call, so issueCounts stays null until a count is added;
     * counts keep the order in which they were added.
     */
    public void addIssueCount(long count)
    {
        if (issueCounts == null)
            issueCounts = new ArrayList<>(5);
        issueCounts.add(count);
    }
}
