/*
 * Implements a JQL function that turns a component reference into component id literals. The first
 * argument is tried as a numeric id: a real component by itself, or a virtual component expanded
 * to every project component in its hierarchy. Only when that finds nothing is the argument
 * treated as a name within the query's determined projects. The optional second argument decides
 * whether subcomponents are kept. Each match then passes a BROWSE_PROJECTS check for the searching
 * user before becoming a QueryLiteral keyed by component id.
 */
package com.jalrivia.jira.versioning.subcomponents;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubcomponentsOfJQLFunction extends AbstractJqlFunction {
    private Logger log = LoggerFactory.getLogger(SubcomponentsOfJQLFunction.class);


    private final SubcomponentsService subcomponentsService;
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    private final ProjectComponentManager projectComponentManager;


    public SubcomponentsOfJQLFunction(SubcomponentsService subcomponentsService, PermissionManager permissionManager, ProjectManager projectManager,
            ProjectComponentManager projectComponentManager) {
        this.subcomponentsService = subcomponentsService;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.projectComponentManager = projectComponentManager;
    }

    @NotNull
    public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand functionOperand, @NotNull TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        List<String> args = functionOperand.getArgs();
        // No arguments is a validation error; a first argument is required.
        if (args.isEmpty()) {
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.subcomponents.subcomponentsof-jql-function-expects-at-least-a-component-name"));
        }
        return messages;
    }

    @NotNull
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand functionOperand,
            @NotNull TerminalClause terminalClause) {
        List<String> args = functionOperand.getArgs();
        // Guards again, so a call with no arguments yields no values instead of failing on
        // args.get(0).
        if (args.isEmpty()) {
            return Collections.emptyList();
        }
        // The second argument is optional and defaults to true. For example,
        // subcomponentsOf("Backend") includes subcomponents and subcomponentsOf("Backend",
        // "false") does not. Boolean.valueOf treats anything other than a case-insensitive "true",
        // such as "yes", as false.
        boolean includeSubComponents = includeSubComponents(args);
        log.debug("includeSubcomponents:{}", includeSubComponents);
        String componentName = getComponentName(args);

        if (log.isDebugEnabled()) {
            log.debug("component:{}, includeSubcomponents:{}, queryCreationContext.determinedProjects:{}", componentName, includeSubComponents,
                    queryCreationContext.getDeterminedProjects());
        }
        // Turns the query context's project keys or names into Project objects; a null or empty
        // set gives an empty list.
        List<Project> determinedProjects = getDeterminedProjects(queryCreationContext.getDeterminedProjects());
        // The id lookup takes precedence. A component named "42" is found by name only if no real
        // or virtual component has id 42.
        List<ProjectComponent> result = getProjectComponentsUsingId(componentName);
        if (log.isDebugEnabled()) {
            log.debug("determined projects:{}", determinedProjects.stream().map(Project::getKey).collect(Collectors.joining(",")));
            log.debug("result with id lookup:{}", result.stream().map(ProjectComponent::getName).collect(Collectors.joining(",")));
        }
        if (result.size() == 0) {
            // Only the name path looks at includeSubComponents. The id path returns a single real
            // component, or a virtual component's whole hierarchy, whatever the flag says.
            result = getProjectComponents(includeSubComponents, componentName, determinedProjects);
            if (log.isDebugEnabled()) {
                log.debug("result with name lookup:{}", result.stream().map(ProjectComponent::getName).collect(Collectors.joining(",")));
            }
        }


        List<QueryLiteral> literals = new LinkedList<>();
        for (ProjectComponent component : result) {
            // Permission is checked for each component, so one result list can mix projects and
            // lose only the entries this user may not browse.
            if (hasPermission(component, queryCreationContext.getApplicationUser())) {
                literals.add(new QueryLiteral(functionOperand, component.getId()));
            } else {
                log.debug("Skipping {} due to permission", component.getName());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Found {} results", literals.size());
            for (QueryLiteral literal : literals) {
                log.debug(literal.toString());
            }
        }
        return literals;
    }

    private List<ProjectComponent> getProjectComponentsUsingId(String componentIdAsStr) {
        try {
            // A non-numeric argument throws NumberFormatException here, which is caught below and
            // gives an empty list so the name lookup runs.
            long componentId = Long.parseLong(componentIdAsStr);
            ProjectComponent projectComponent = projectComponentManager.getProjectComponent(componentId);
            if (projectComponent != null) {
                ArrayList<ProjectComponent> result = new ArrayList<>();
                result.add(projectComponent);
                return result;
            } else {
                // No real component has this id, so it is tried as a virtual component id,
                // narrowed to int because virtual ids are looked up as int.
                Optional<VirtualComponent> virtualComponent = subcomponentsService.getVirtualComponentWithId((int) componentId);
                if (virtualComponent.isPresent()) {
                    Optional<Subcomponent> subcomponent =
                            subcomponentsService.getSubcomponent(virtualComponent.get().getProjectId(), virtualComponent.get().getID(), true);
                    if (subcomponent.isPresent()) {
                        Optional<ComponentHierarchy> componentHierarchy = subcomponentsService.getComponentHierarchy(subcomponent.get().getID());
                        if (componentHierarchy.isPresent()) {
                            // Expands the hierarchy rooted at that link into its real project
                            // components.
                            return subcomponentsService.getProjectComponentsOfHierarchy(componentHierarchy.get().getLinkId());
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            //ignore
        }
        // A miss at any step of the virtual path also ends here with an empty list.
        return Collections.emptyList();
    }

    private List<ProjectComponent> getProjectComponents(boolean includeSubComponents, String componentName, List<Project> determinedProjects) {
        // Without subcomponents, only entries whose name exactly equals componentName
        // (case-sensitive) are kept from what the service returned.
        List<ProjectComponent> projectComponents = subcomponentsService.getProjectComponents(determinedProjects, componentName);
        List<ProjectComponent> result;
        if (includeSubComponents) {
            result = projectComponents;
        } else {
            result = new ArrayList<>(projectComponents.size());
            for (ProjectComponent projectComponent : projectComponents) {
                if (projectComponent.getName().equals(componentName)) {
                    result.add(projectComponent);
                }
            }
        }
        return result;
    }

    /**
     * Each entry is resolved first as a project key, then as a project name. Entries that match
     * neither are dropped by the nonNull filter.
     */
    List<Project> getDeterminedProjects(Set<String> determinedProjects) {
        return determinedProjects == null || determinedProjects.size() == 0 ?
                Collections.emptyList() :
                determinedProjects.stream().map(p -> {
                    Project projectObjByKey = projectManager.getProjectObjByKey(p);
                    if (projectObjByKey != null) {
                        return projectObjByKey;
                    }
                    Project projectObjByName = projectManager.getProjectObjByName(p);
                    if (projectObjByName != null) {
                        return projectObjByName;
                    }
                    projectObjByName = projectManager.getProjectObjByName(p);
                    return projectObjByName;
                }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private boolean hasPermission(ProjectComponent component, ApplicationUser applicationUser) {
        Project projectObj = projectManager.getProjectObj(component.getProjectId());
        // Checks BROWSE_PROJECTS for the searching user on the component's project.
        return projectObj == null || permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, projectObj, applicationUser);
    }

    private String getComponentName(List<String> args) {
        return args.get(0);
    }

    private boolean includeSubComponents(List<String> args) {
        if (args.size() < 2) {
            return true;
        }
        return Boolean.valueOf(args.get(1));
    }

    public int getMinimumNumberOfExpectedArguments() {
        // One required argument, matching the check in validate.
        return 1;
    }

    @NotNull
    public JiraDataType getDataType() {
        // Declares component values, so the function's literals are read as component ids.
        return JiraDataTypes.COMPONENT;
    }
}
