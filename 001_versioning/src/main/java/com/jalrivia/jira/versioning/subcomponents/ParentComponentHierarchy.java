/*
 * Holds one node of a doubly linked chain of components, each with an id, a name, and links to a
 * parent and a child. The isParentComponent overloads walk up through parents, and the
 * isParentComponentOf overloads walk down through children, matching by id or by exact name.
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
     * Matches this node or any ancestor. In the chain A(1) -> B(2) -> C(3), calling
     * C.isParentComponent(1) checks C, then B, then A, and returns true. C.isParentComponent(3) is
     * also true, because the node itself counts.
     */
    public boolean isParentComponent(long parentCandidate) {
        return componentId == parentCandidate || (parent != null && parent.isParentComponent(parentCandidate));
    }

    public boolean isParentComponent(String parentCandidate) {
        // componentName must be non-null on every node reached, since equals is called on it
        // before moving up.
        return componentName.equals(parentCandidate) || (parent != null && parent.isParentComponent(parentCandidate));
    }

    /**
     * Mirror of the id walk, going down the child links. In A(1) -> B(2) -> C(3), calling
     * A.isParentComponentOf(3) returns true after reaching C.
     */
    public boolean isParentComponentOf(long childId) {
        return componentId == childId || (child != null && child.isParentComponentOf(childId));
    }

    public boolean isParentComponentOf(String childName) {
        return componentName.equals(childName) || (child != null && child.isParentComponentOf(childName));
    }

    @Override
    public String toString() {
        // Only the child chain is printed. Printing the parent as well would recurse back and
        // forth between linked nodes without end.
        return "ParentComponentHierarchy{" +
                "componentId=" + componentId +
                ", componentName='" + componentName + '\'' +
                ", child=" + child +
                '}';
    }
}
