/*
 * Holds a target id and an ordered list of pending ids; addId appends repeats too and returns the
 * result of ArrayList.add, which is true.
 */
package com.jalrivia.jira.versioning.versiongraph;

import java.util.ArrayList;
import java.util.List;

public class VersionGraphChangeRequest {

    private Long id;

    private List<Long> pendingIds = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean addId(Long id) {
        return pendingIds.add(id);
    }

}
