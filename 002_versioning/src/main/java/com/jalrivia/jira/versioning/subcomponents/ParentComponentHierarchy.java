/*
 * One node in a chain of components linked both ways: upward through parent and downward through
 * child, with at most one child per node. Each contains method checks the current node and then
 * recurses in one direction only, so a call on a middle node never looks at the other side of the
 * chain.
 */
package com.jalrivia.jira.versioning.subcomponents;

public class ParentComponentHierarchy {
    private long componentId;
    private String componentName;
    private ParentComponentHierarchy parent;
    private ParentComponentHierarchy child;

    public ParentComponentHierarchy(long componentId, String componentName, ParentComponentHierarchy parent, ParentComponentHierarchy child) {
        this.componentId = componentId;
        this.componentName = componentName;
        this.parent = parent;
        this.child = child;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public ParentComponentHierarchy getParent() {
        return parent;
    }

    public void setParent(ParentComponentHierarchy parent) {
        this.parent = parent;
    }

    public ParentComponentHierarchy getChild() {
        return child;
    }

    public void setChild(ParentComponentHierarchy child) {
        this.child = child;
    }

    /**
     * True if this node or any ancestor has the id. For example, in A→B→C, calling on C with A's
     * id walks C, B, A and returns true, while calling on A with C's id returns false.
     */
    public boolean containsIdInParents(long id) {

        if (this.componentId == id)
            return true;
        if (this.parent != null)
            return parent.containsIdInParents(id);

        return false;
    }

    /**
     * Uses equals on this node's name, so every node visited needs a non-null componentName.
     */
    public boolean containsNameInParents(String name) {
        if (this.componentName.equals(name))
            return true;
        if (this.parent != null)
            return parent.containsNameInParents(name);

        return false;
    }

    /**
     * Mirror of containsIdInParents that walks child links toward the end of the chain instead.
     */
    public boolean containsIdInChildren(long id) {

        if (this.componentId == id)
            return true;
        if (this.child != null)
            return child.containsIdInChildren(id);

        return false;
    }

    public boolean containsNameInChildren(String name) {
        if (this.componentName.equals(name))
            return true;
        if (this.child != null)
            return child.containsNameInChildren(name);

        return false;
    }

    /**
     * Prints the child chain but not the parent. Printing both would recurse without end between a
     * parent and a child that refer to each other.
     */
    @Override
    public String toString() {
        return "ParentComponentHierarchy{" +
                "componentId=" + componentId +
                ", componentName='" + componentName + '\'' +
                ", child=" + child +
                '}';
    }
}
