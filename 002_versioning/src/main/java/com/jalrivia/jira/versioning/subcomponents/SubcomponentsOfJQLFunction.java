/*
 * JQL function that turns a component id or name into the list of component ids a component clause
 * matches. getValues first tries the first argument as a numeric id: a real component, or else a
 * virtual one expanded to every component in its hierarchy. If that finds nothing, it searches by
 * name within the projects the query has determined. An optional second argument decides whether
 * name matches may include subcomponents. Each result is kept only if the searcher may browse its
 * project.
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
    private Logger logger = LoggerFactory.getLogger(SubcomponentsOfJQLFunction.class);

    private final SubcomponentsService subcomponentsService;
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    private final ProjectComponentManager projectComponentManager;

    public SubcomponentsOfJQLFunction(SubcomponentsService subcomponentsService, PermissionManager permissionManager, ProjectManager projectManager, ProjectComponentManager projectComponentManager) {
        this.subcomponentsService = subcomponentsService;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.projectComponentManager = projectComponentManager;
    }

    @NotNull
    @Override
    public MessageSet validate(ApplicationUser searcher, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        final List<String> args = operand.getArgs();

        // Only an empty argument list is rejected here. A malformed second argument is not an
        // error and simply reads as false.
        if (args.isEmpty())
            messageSet.addErrorMessage(getI18n().getText("com.jalrivia.jira.subcomponents.subcomponentsof-jql-function-expects-at-least-a-component-name"));

        return messageSet;
    }

    /**
     * Example: subcomponentsOf("Backend") has no second argument, so includeSubcomponents is true.
     * "Backend" fails Long.parseLong, so the id lookup is empty, and the name lookup returns the
     * service's matches in the determined projects.
     */
    @NotNull
    @Override
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
        final List<String> args = operand.getArgs();
        // Returns an empty list here rather than calling args.get(0) on an empty list below.
        if (args.isEmpty()) {
            return Collections.emptyList();
        }

        boolean includeSubcomponents = includeSubcomponentsArg(args);
        logger.debug("includeSubcomponents:{}", includeSubcomponents);

        String component = getComponentArg(args);
        if (logger.isDebugEnabled())
            logger.debug("component:{}, includeSubcomponents:{}, queryCreationContext.determinedProjects:{}",
                    component, includeSubcomponents, queryCreationContext.getDeterminedProjects());

        List<Project> resolvedProjects = resolveProjects(queryCreationContext.getDeterminedProjects());
        List<ProjectComponent> components = findComponentsById(component);

        if (logger.isDebugEnabled()) {
            logger.debug("determined projects:{}", resolvedProjects.stream().map(Project::getKey).collect(Collectors.joining(",")));
            logger.debug("result with id lookup:{}", components.stream().map(ProjectComponent::getName).collect(Collectors.joining(",")));
        }

        // The name lookup runs only when the id lookup found nothing, so an argument that is
        // numeric and equals an existing component id resolves as that id.
        if (components.size() == 0) {
            // Fall back to a name lookup when the argument is not a known component id

            components = findComponentsByName(includeSubcomponents, component, resolvedProjects);
            if (logger.isDebugEnabled())
                logger.debug("result with name lookup:{}", components.stream().map(ProjectComponent::getName).collect(Collectors.joining(",")));
        }


        List<QueryLiteral> literals = new LinkedList<>();

        for (ProjectComponent subcomponent : components) {
            if (hasBrowsePermission(subcomponent, queryCreationContext.getApplicationUser())) {
                // The literal carries the component id, matching the COMPONENT data type this
                // function declares.
                literals.add(new QueryLiteral(operand, subcomponent.getId()));
            } else {
                logger.debug("Skipping {} due to permission", subcomponent.getName());
            }

        }

        if (logger.isDebugEnabled()) {
            logger.debug("Found {} results", literals.size());
            for (QueryLiteral ql : literals)
                logger.debug(ql.toString());
        }

        return literals;
    }

    /**
     * A real component comes back alone, whatever the second argument says. A virtual id expands
     * to all project components of the hierarchy its subcomponent heads, found through three
     * chained lookups. Any empty step ends in an empty list.
     */
    private List<ProjectComponent> findComponentsById(String componentArg) {
        try {
            long id = Long.parseLong(componentArg);
            ProjectComponent component = projectComponentManager.getProjectComponent(id);
            if (component != null) {
                ArrayList<ProjectComponent> out = new ArrayList<>();
                out.add(component);
                return out;
            }

            // The long is narrowed to int here, so ids beyond the int range wrap before the
            // virtual lookup.
            Optional<VirtualComponent> virtualComponent = subcomponentsService.getVirtualComponentWithId((int) id);
            if (virtualComponent.isPresent()) {
                Optional<Subcomponent> subcomponent = subcomponentsService.getSubcomponent(virtualComponent.get().getProjectId(), virtualComponent.get().getID(), true);
                if (subcomponent.isPresent()) {
                    Optional<ComponentHierarchy> hierarchy = subcomponentsService.getComponentHierarchy(subcomponent.get().getID());
                    if (hierarchy.isPresent()) {
                        return subcomponentsService.getProjectComponentsOfHierarchy(hierarchy.get().getLinkId());
                    }
                }
            }

            return Collections.emptyList();
        } catch (NumberFormatException ignore) {
            return Collections.emptyList();
        }
    }

    private List<ProjectComponent> findComponentsByName(boolean includeSubcomponents, String componentName, List<Project> resolvedProjects) {

        List<ProjectComponent> components = subcomponentsService.getProjectComponents(resolvedProjects, componentName);

        // With includeSubcomponents false, only components whose name equals componentName
        // exactly, case included, survive.
        if (!includeSubcomponents) {
            // subcomponentsService can return subcomponents too. We need
            // to filter them out here.
            List<ProjectComponent> exactMatches = new ArrayList<>(components.size());

            for (ProjectComponent pc : components) {
                if (pc.getName().equals(componentName)) {
                    exactMatches.add(pc);
                }
            }

            components = exactMatches;
        }
        return components;
    }

    /**
     * Each determined project string is tried first as a key, then as a name. Strings that match
     * neither are dropped, and a null or empty set gives an empty list.
     */
    List<Project> resolveProjects(Set<String> determinedProjects) {
        if (determinedProjects == null || determinedProjects.size() == 0)
            return Collections.emptyList();

        return determinedProjects
                .stream()
                .map(p -> {
                    Project project = projectManager.getProjectObjByKey(p);
                    if (project != null)
                        return project;
                    project = projectManager.getProjectObjByName(p);
                    if (project != null)
                        return project;

                    return projectManager.getProjectObjByName(p);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Permission is checked per component, so one query can mix components from projects the
     * searcher can and cannot see; only the visible ones become literals.
     */
    private boolean hasBrowsePermission(ProjectComponent pc, ApplicationUser searcher) {
        // Components whose project cannot be resolved are not filtered out
        Project project = projectManager.getProjectObj(pc.getProjectId());
        return project == null || permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, searcher);
    }

    private String getComponentArg(List<String> args) {
        return args.get(0);
    }

    /**
     * A missing second argument means true. Otherwise Boolean.valueOf gives true only for "true"
     * in any letter case, so "yes" or "1" give false.
     */
    private boolean includeSubcomponentsArg(List<String> args) {
        if (args.size() < 2) {
            return true;
        }
        return Boolean.valueOf(args.get(1));
    }

    /**
     * Agrees with validate, which also rejects an empty argument list.
     */
    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.COMPONENT;
    }
}
