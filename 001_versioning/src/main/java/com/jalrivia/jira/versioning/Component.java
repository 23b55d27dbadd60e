/*
 * Holds a Jira project component's id, name, description and lead, either given directly or copied
 * from a ProjectComponent, and its fields are read as they are for XML or JSON output. Equality
 * and hashing look only at the id, so two components with the same id but different names count as
 * the same component in sets and maps.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.bc.project.component.ProjectComponent;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The plug-in's copy of a Jira component, as {@link Version} is of a Jira version.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Component {
    private Long id;
    private String name;
    private String description;
    private String lead;

    /**
     * No argument is checked, so any of the four may be null.
     */
    public Component(Long id, String name, String description, String lead) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.lead = lead;
    }

    /**
     * The four values are read once from the Jira component; the getters return these copies and
     * never go back to Jira.
     */
    public Component(ProjectComponent projectComponent) {
        this(projectComponent.getId(), projectComponent.getName(), projectComponent.getDescription(), projectComponent.getLead());
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the user key of the component lead, or null
     */
    public String getLead() {
        return lead;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Component)) return false;

        Component component = (Component) o;

        // Two components whose ids are both null are equal, since Objects.equals(null, null) is
        // true, and hashCode agrees by giving 0 for a null id.
        return Objects.equals(id, component.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
