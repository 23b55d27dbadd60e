/*
 * Keeps virtual projects (named rows with no Jira project behind them) and a parent/child ordering
 * of projects in ActiveObjects tables, and builds a ProjectHierarchy tree from them whose root
 * stands for the Jira instance itself, addressed by id -1. Throughout, ids of 10000 and above are
 * treated as real Jira projects and lower ids as VirtualProject rows. Real projects only appear
 * where the logged-in user may browse them or create issues in them. Tree walks add issue counts
 * and project details recursively. The bean registers for project deletion events once Spring has
 * set it up and unregisters on destroy, so deleted projects drop out of the stored hierarchy.
 */
package com.jalrivia.jira.versioning.subprojects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.atlassian.jira.user.ApplicationUser;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.ValidationException;
import com.jalrivia.jira.versioning.data.WithID;
import com.jalrivia.jira.versioning.util.AvatarHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class SubprojectsServiceImp implements InitializingBean, DisposableBean, SubprojectsService {
	private static final Logger log = LoggerFactory.getLogger( SubprojectsServiceImp.class );
	
	/**
	 * Holds the VirtualProject and Subproject rows; every lookup below queries it directly, with
	 * no caching.
	 */
	private final ActiveObjects activeObjects;
	private final ProjectManager projectManager;
	private final AvatarHelper avatarHelper;
	private final ApplicationProperties applicationProperties;
	private final EventPublisher eventPublisher;
	private final PermissionManager permissionManager;
	private final JiraAuthenticationContext authenticationContext;
	
	public SubprojectsServiceImp( ActiveObjects activeObjects, ProjectManager projectManager, AvatarHelper avatarHelper, 
				ApplicationProperties applicationProperties, EventPublisher eventPublisher, PermissionManager permissionManager, JiraAuthenticationContext authenticationContext ){
		this.activeObjects = activeObjects;
		this.projectManager = projectManager;
		this.avatarHelper = avatarHelper;
		this.applicationProperties = applicationProperties;
		this.eventPublisher = eventPublisher;
		this.permissionManager = permissionManager;
		this.authenticationContext = authenticationContext;
	}
	
	/**
	 * Matches the NAME column exactly; if several rows share a name, only the first one returned
	 * is used.
	 */
	@Override
	public Optional<VirtualProject> getVirtualProjectByName(String name) {
		VirtualProject[] virtualProjects = activeObjects.find( VirtualProject.class, Query.select().where( "NAME = ?", name ) );
		
		return returnOptionalFromArray( virtualProjects );
	}

	/**
	 * An empty array gives an empty Optional; otherwise the first element is returned and any
	 * further matches are ignored.
	 */
	private Optional<VirtualProject> returnOptionalFromArray(VirtualProject[] virtualProjects) {
		if ( virtualProjects.length == 0 ) {
			return Optional.empty();
		} else {
			return Optional.of( virtualProjects[0] );
		}
	}
	
	/**
	 * The duplicate-name check runs before the blank-name check. Either ValidationException leaves
	 * the transaction uncommitted, so the finally block rolls it back.
	 */
	@Override
	public void addVirtualProject( VirtualProjectImp vpImp ) throws ValidationException{
		Transaction tx = Txn.begin();
		try{
			Optional<VirtualProject> virtualProjectByName = getVirtualProjectByName( vpImp.getName() );
			if ( virtualProjectByName.isPresent() ) {
				throw new ValidationException( "A virtual project with this name already exist" );
			}
			
			// Trimming means a name made only of spaces, such as "   ", has length 0 and is
			// rejected.
			if ( vpImp.getName().trim().length() == 0 ) {
				throw new ValidationException( "Name is mandatory for virtual projects" );
			}
			
			// The row is created first and then filled from vpImp; save() writes the copied fields
			// before the commit.
			VirtualProject vp = activeObjects.create( VirtualProject.class );
			vpImp.copyTo( vp );
			vp.save();
			
			tx.commit();
			
		} finally{
			tx.finallyRollbackIfNotCommitted();
		}
	}

	/**
	 * Deletes only the VirtualProject row; an unknown id throws NotFoundException and the
	 * transaction is rolled back.
	 */
	@Override
	public void deleteVirtualProjectById(int id) throws NotFoundException {
		Transaction tx = Txn.begin();
		try{
			Optional<VirtualProject> vp = getVirtualProjectById( id );
			if ( vp.isPresent() ) {
				activeObjects.delete( vp.get() );
			} else {
				throw new NotFoundException( "No virtual project exist with name:" + id );
			}
			 
			tx.commit();
		} finally {
			tx.finallyRollbackIfNotCommitted();
		}
	}
	
	@Transactional
	private Optional<VirtualProject> getVirtualProjectById(int id ) {
		VirtualProject[] virtualProjects = activeObjects.find( VirtualProject.class, Query.select().where( "ID = ?", id ) );
		return returnOptionalFromArray( virtualProjects );
	}

	/**
	 * Copies each stored entity into a VirtualProjectImp. When filtering, the hierarchy is built
	 * without the default fallback, so only projects placed in the stored tree are removed.
	 */
	@Override
	public List<VirtualProjectImp> getVirtualProjectImps(boolean filterOutUsedInHierarchy) {
		VirtualProject[] virtualProjects = activeObjects.find( VirtualProject.class );
		List<VirtualProjectImp> result = new ArrayList<VirtualProjectImp>( virtualProjects.length );
		for ( VirtualProject vp : virtualProjects ) {
			VirtualProjectImp vpImp = new VirtualProjectImp();
			vpImp.copyFrom( vp );
			result.add( vpImp );
		}
		
		if ( filterOutUsedInHierarchy ) {
			ProjectHierarchy projectHierarchy = getSubprojectHierarchy( false );
			filterOutUsedInHierarchy( projectHierarchy, result );
		}
		
		return result;
	}

	/**
	 * Collects every id in the tree into a set and then drops the matching list entries. The int
	 * ID is cast to long because the set holds Long values and a boxed Integer never equals a
	 * Long.
	 */
	private void filterOutUsedInHierarchy( ProjectHierarchy projectHierarchy, List<? extends WithID> result ) {
		List<WithID> toBeFilteredOut = new ArrayList<WithID>();
		
		Set<Long> idSet = new HashSet<Long>( result.size() ); 
		getIDOfProjectsInHierarchy( projectHierarchy, idSet );
		
		for ( WithID project : result ) {
			if ( idSet.contains( (long)project.getID() ) ) {
				toBeFilteredOut.add( project );
			}
		}
		
		// Removal happens after the loop, because removing from the list while iterating over it
		// would throw ConcurrentModificationException.
		result.removeAll( toBeFilteredOut );
	}

	/**
	 * Depth-first walk that adds the node's own id and then the ids of all its descendants.
	 */
	private void getIDOfProjectsInHierarchy( ProjectHierarchy projectHierarchy, Set<Long> idSet ) {
		idSet.add( projectHierarchy.getProjectId() );
		for ( ProjectHierarchy child : projectHierarchy.getChildren() ) {
			getIDOfProjectsInHierarchy( child, idSet );
		} 
	}

	/**
	 * If the stored tree has no children and the default is requested, it falls back to a flat
	 * list of the visible projects. Example: with three projects where the user may see only the
	 * first and third, they get orders 0 and 1, because order only advances for added children.
	 */
	@Override
	public ProjectHierarchy getSubprojectHierarchy( boolean useDefaultHierarchy ) {
		ProjectHierarchy projectHierarchy = getSubprojectHierarchyOf( -1 );
		
		if ( projectHierarchy.getChildren().size() == 0 && useDefaultHierarchy ) {
			List<Project> projectObjects = projectManager.getProjectObjects();
			int order = 0;
			for ( Project projectObject : projectObjects ) {
				AvatarURLKeyName avatarURLKeyName = getAvatarURLKeyName( projectObject.getId() );
				if ( avatarURLKeyName != null ) {
					ProjectHierarchy child = new ProjectHierarchy();
					child.setProjectId( projectObject.getId() );
					child.setOrder( order++ );
					setFromAvatarURLKeyName( child, avatarURLKeyName.avatarURL, avatarURLKeyName.name, avatarURLKeyName.key );
					
					projectHierarchy.add( child );
				}
			}
		}
		
		return projectHierarchy;
	}
	
	/**
	 * Id -1 builds the instance root; any other id must have a Subproject row and be visible,
	 * otherwise an empty ProjectHierarchy is returned. Rows are loaded sorted by SEQ ascending, so
	 * children are attached in sequence order.
	 */
	@Override
	public ProjectHierarchy getSubprojectHierarchyOf( long projectId ) {
		ProjectHierarchy projectHierarchy = null;
		
		if ( projectId == -1 ) {
			projectHierarchy = getProjectHierarchyRootForJIRA();	
		} else {
			Optional<Subproject> subprojectOp = getSubprojectByProjectId( projectId );
			if ( subprojectOp.isPresent() ) {
				projectHierarchy =  subprojectToProjectHierarchy( subprojectOp.get() );
			} 
		}
		
		if ( projectHierarchy != null ) {
			Subproject[] subprojects = activeObjects.find( Subproject.class, Query.select().order( "SEQ ASC" ) );
			addChildrenOf( projectHierarchy, subprojects );
			
			return projectHierarchy;
		}
		else {
			return new ProjectHierarchy();
		}
	}

	/**
	 * The root carries the instance title and favicon and an empty key. A favicon value that does
	 * not already start with the base URL gets it prefixed. Example: base "B" and favicon "f.png"
	 * give "B/f.png".
	 */
	private ProjectHierarchy getProjectHierarchyRootForJIRA() {
		ProjectHierarchy projectHierarchy = new ProjectHierarchy();
		String jiraTitle = applicationProperties.getDefaultBackedString( "jira.title" );
		String baseURL = applicationProperties.getDefaultBackedString( "jira.baseurl" );
		String faviconURL = applicationProperties.getDefaultBackedString( "jira.lf.favicon.url" );
		faviconURL = faviconURL.startsWith( baseURL ) ? faviconURL : baseURL + "/" + faviconURL;
		setFromAvatarURLKeyName( projectHierarchy, faviconURL, jiraTitle, "" );
		return projectHierarchy;
	}

	/**
	 * Attaches every row whose parent id equals this node's id, then recurses into that child. If
	 * a child cannot be built (not visible or missing), its whole subtree is skipped, because
	 * recursion only follows added nodes. Termination relies on the stored tree having no cycles,
	 * which addToSubprojectsHierarchy enforces.
	 */
	private void addChildrenOf(ProjectHierarchy parentSubproject, Subproject[] subprojects) {
		for ( Subproject subproject :  subprojects ) {
			if ( parentSubproject.getProjectId().equals( subproject.getParentProjectId() ) ) {
				ProjectHierarchy childSubproject = subprojectToProjectHierarchy( subproject );
				
				if ( childSubproject != null ) {
					parentSubproject.add( childSubproject );
					
					addChildrenOf( childSubproject, subprojects );
				}
			}
		}
	}

	/**
	 * Returns null when the project is missing or not visible. The node's order comes from the
	 * row's SEQ.
	 */
	private ProjectHierarchy subprojectToProjectHierarchy( Subproject subproject ) {
		AvatarURLKeyName avatarURLKeyName = getAvatarURLKeyName( subproject.getProjectId() );
		
		if ( avatarURLKeyName == null ) {
			return null;
		}
		
		ProjectHierarchy childSubproject = new ProjectHierarchy();
		childSubproject.setProjectId( subproject.getProjectId() );
		childSubproject.setOrder( subproject.getSeq() );
		setFromAvatarURLKeyName( childSubproject, 
				avatarURLKeyName.avatarURL, avatarURLKeyName.name, avatarURLKeyName.key );
		
		return childSubproject;
	}

	/**
	 * The argument order here is (url, name, key), while the AvatarURLKeyName constructor takes
	 * (url, key, name).
	 */
	private void setFromAvatarURLKeyName( ProjectHierarchy childSubproject, String avatarURL, String name, String key ) {
		childSubproject.setAvatarURL( avatarURL );
		childSubproject.setProjectName( name );
		childSubproject.setProjectKey( key );
	}

	/**
	 * Removes the project's own row and, recursively, the rows of all its descendants. SEQ values
	 * of the remaining siblings are not renumbered, so gaps can remain.
	 */
	@Override
	public void removeFromSubprojectsHierarchy( Long projectId ) {
		Transaction tx = Txn.begin();
		try{
			Subproject[] subprojects = activeObjects.find( Subproject.class, Query.select()
					.where( "PROJECT_ID = ?", projectId ) );
			
			// Children are found by their parent column before anything is deleted; each child
			// call in turn removes that child's subtree.
			Subproject[] childrenProjects = activeObjects.find( Subproject.class, Query.select()
					.where( "PARENT_PROJECT_ID = ?", projectId ) );
			
			for ( Subproject childrenProject : childrenProjects ) {
				removeFromSubprojectsHierarchy( childrenProject.getProjectId() );
			}
	
			activeObjects.delete( subprojects );
	
			tx.commit();
		} finally {
			tx.finallyRollbackIfNotCommitted();
		}
	}

	/**
	 * Tries real projects the user may see by key, then by name, then by numeric id; after that it
	 * tries virtual projects by name and then by numeric id, and returns null when nothing
	 * matches. Example: "42" matches no key or name, so project 42 is looked up, then a virtual
	 * project named "42", then virtual project id 42. Virtual projects get no permission check.
	 */
	@Override
	public Long convertToVirtualOrRealProjectId( String projectNameOrKeyOrId ) {
		Project project = projectManager.getProjectObjByKey( projectNameOrKeyOrId );
		
		if ( project != null && hasPermissionForProject( project ) ) {
			return project.getId();
		} 
		
		project = projectManager.getProjectObjByName( projectNameOrKeyOrId );
		if ( project != null && hasPermissionForProject( project ) ) {
			return project.getId();
		} else {
			try {
				// Long.valueOf throws NumberFormatException for non-numeric text; the broad catch
				// also swallows any other failure of this lookup.
				project = projectManager.getProjectObj( Long.valueOf( projectNameOrKeyOrId ) );
				
				if ( project != null && hasPermissionForProject( project ) ) {
					return project.getId();
				} 
			} catch ( Exception e ) {
				// Not an integer then.
			}
		}
		
		Optional<VirtualProject> virtualProject = getVirtualProjectByName( projectNameOrKeyOrId );
		if ( virtualProject.isPresent() ) {
			return (long)virtualProject.get().getID();
		} else {
			try {
				// Integer.parseInt fails for text beyond the int range, so such ids return null
				// here.
				virtualProject = getVirtualProjectById( Integer.parseInt( projectNameOrKeyOrId ) );
				if ( !virtualProject.isPresent() ) {
					return null;
				} else {
					return (long)virtualProject.get().getID();
				}
			} catch ( Exception e ) {
				// Not a number then..
				return null;
			}
		}
	}
	
	/**
	 * Holds the display fields shared by real and virtual nodes.
	 */
	private static class AvatarURLKeyName {
		String avatarURL;
		String key;
		String name;

		AvatarURLKeyName( String avatarURL, String key, String name ) {
			this.avatarURL = avatarURL;
			this.key = key;
			this.name = name;
		}
	}
	/**
	 * Ids of 10000 and above are looked up as Jira projects and need permission; lower ids are
	 * read as VirtualProject rows, which get an empty avatar URL and key. Null means there is
	 * nothing visible to show.
	 */
	private AvatarURLKeyName getAvatarURLKeyName( Long projectId ) {
		
		if ( projectId >= 10000 ) {
			Project projectObj = projectManager.getProjectObj( projectId );
			if ( projectObj != null && hasPermissionForProject( projectObj )) {
				return new AvatarURLKeyName( getProjectAvatarURL( projectObj ), projectObj.getKey(), projectObj.getName() );
			}
		}
		else {
			Optional<VirtualProject> vpOp = getVirtualProjectById( projectId.intValue() );
			if ( vpOp.isPresent() ) {
				return new AvatarURLKeyName( "", "", vpOp.get().getName() );
			}
		}
		
		return null;
	}

	/**
	 * Lists only projects the user may browse or create issues in, narrowing each id to int. With
	 * the flag set, projects already placed in the stored tree are removed.
	 */
	@Override
	public List<RealProjectImp> getRealProjects( boolean filterOutUsedInHierarchy ) {
		List<Project> projectObjects = projectManager.getProjectObjects();
		List<RealProjectImp> result = new ArrayList<RealProjectImp>( projectObjects.size() );
		for ( Project projectObject : projectObjects ) {
			boolean hasPermissionForProject = hasPermissionForProject( projectObject );
			if ( hasPermissionForProject ) {
				RealProjectImp projectImp = new RealProjectImp();
				projectImp.setName( projectObject.getName() );
				projectImp.setID( projectObject.getId().intValue() );
				projectImp.setAvatarURL( getProjectAvatarURL( projectObject ) );
				projectImp.setKey( projectObject.getKey() );

				result.add( projectImp );
			} else {
				log.debug( "Skipping project:{} due to permission checks", projectObject.getKey() );
			}
		}
		
		if ( filterOutUsedInHierarchy ) {
			ProjectHierarchy projectHierarchy = getSubprojectHierarchy( false );
			filterOutUsedInHierarchy( projectHierarchy, result );
		}
		
		return result;
	}

	/**
	 * Either BROWSE_PROJECTS or CREATE_ISSUES is enough.
	 */
	@Override
	public boolean hasPermissionForProject( Project projectObject ) {
		ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
		boolean hasBrowseProjectPermission = permissionManager.hasPermission( ProjectPermissions.BROWSE_PROJECTS , projectObject, loggedInUser);
		boolean createIssuePermission = permissionManager.hasPermission( ProjectPermissions.CREATE_ISSUES , projectObject, loggedInUser);
		
		return hasBrowseProjectPermission || createIssuePermission;
	}

	private String getProjectAvatarURL(Project projectObject) {
		return avatarHelper.getProjectAvatarAbsoluteURL( projectObject, Avatar.Size.smallerThan( 16 ) );
	}

	/**
	 * Returns the first row for the project; addToSubprojectsHierarchy updates an existing row
	 * instead of adding a second one.
	 */
	private Optional<Subproject> getSubprojectByProjectId( long projectId ) {
		Subproject[] subprojects = activeObjects.find( Subproject.class, Query.select()
				.where( "PROJECT_ID = ?", projectId ) );
		if( subprojects.length > 0 ) {
			return Optional.of( subprojects[0] );
		} else {
			return Optional.empty();	
		}
	}
	
	/**
	 * First walks up from the new parent through the stored parents until -1, and rejects the move
	 * if the walk reaches the project itself. Example: with A under root and B under A, putting A
	 * under B checks B, then B's parent A, and throws. An ancestor without a row ends the walk,
	 * since orElse gives -1.
	 */
	@Override
	public void addToSubprojectsHierarchy( SubProjectAddInfo subProjectAddInfo ) {
		long ancestorId = subProjectAddInfo.parentProjectId;
		while ( ancestorId != -1 ) {
			if ( ancestorId == subProjectAddInfo.projectId ) {
				throw new ValidationException( "A project can't be moved under itself or one of its subprojects" );
			}
			ancestorId = getSubprojectByProjectId( ancestorId ).map( Subproject::getParentProjectId ).orElse( -1L );
		}
		Transaction tx = Txn.begin();
		try{
			// The new position is one past the afterProject's SEQ, or 0 (first) when that id has
			// no row. Example: after a sibling with SEQ 3, the desired order is 4.
			Optional<Subproject> afterProjectOp = getSubprojectByProjectId( subProjectAddInfo.afterProjectId );
			int desiredOrder = afterProjectOp.map( afterProject -> { 
									return afterProject.getSeq() + 1; 
								} ).orElse( 0 );
			
			Optional<Subproject> subprojectOp = getSubprojectByProjectId( subProjectAddInfo.projectId );
			
			Subproject subproject;
			if ( subprojectOp.isPresent() ) {
				// Later siblings are shifted before the row takes its slot, so two rows never end
				// up with the same SEQ. The slot the row leaves under its old parent stays as a
				// gap.
				moveProjectOrdersDown( subProjectAddInfo.parentProjectId, desiredOrder );
				
				subproject = subprojectOp.get();
				subproject.setParentProjectId( subProjectAddInfo.parentProjectId );
				subproject.setSeq( desiredOrder );
			} else {
				moveProjectOrdersDown( subProjectAddInfo.parentProjectId, desiredOrder );
	
				subproject = activeObjects.create( Subproject.class );
				subproject.setProjectId( subProjectAddInfo.projectId );
				subproject.setParentProjectId( subProjectAddInfo.parentProjectId );
				subproject.setSeq( desiredOrder ); 
			}
	
			subproject.save();
			
			tx.commit();
		} finally {
			tx.finallyRollbackIfNotCommitted();
		}
	}

	/**
	 * The query is first parsed unscoped; if it is invalid, no counts are added anywhere in the
	 * tree.
	 */
	@Override
	public void addIssueCounts( ProjectHierarchy subprojectHierarchy, String queryText ) throws SearchException {
		SearchService searchService = ComponentAccessor.getComponent( SearchService.class );
		ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
		SearchService.ParseResult parseResult = searchService.parseQuery( loggedInUser, queryText);

		if ( parseResult.isValid() ) {
			addIssueCountsImp( subprojectHierarchy, queryText, searchService, loggedInUser );
		}
	}

	/**
	 * For a real project, counts the issues matching the per-project query. Each node receives its
	 * own count plus all its descendants' counts, and returns that total to its parent. Example: a
	 * project with 5 matches whose two children have 2 and 3 gets 10. Virtual nodes only sum their
	 * children.
	 */
	private long addIssueCountsImp( ProjectHierarchy subprojectHierarchy, String queryText, SearchService searchService,
			ApplicationUser loggedInUser ) throws SearchException {
		Long projectId = subprojectHierarchy.getProjectId();
		
		long total = 0;
		
		if ( projectId >= 10000 ) {
			SearchService.ParseResult parseResult = searchService.parseQuery( loggedInUser, getQueryForProject( queryText, projectId ) );
			if ( parseResult.isValid() ) {
				total += searchService.searchCount( loggedInUser, parseResult.getQuery() );
			}
		}
		
		for ( ProjectHierarchy child : subprojectHierarchy.getChildren() ) {
			total += addIssueCountsImp( child, queryText, searchService, loggedInUser );
		}
		
		subprojectHierarchy.addIssueCount( total );
		
		return total;
	}
	
	/**
	 * Adds extended project information, e.g., project category and lead, to the hierarchy recursively
	 */
	@Override
	public void setExtendedProjectInfo( ProjectHierarchy subprojectHierarchy ) {
		// Only real project ids get category and lead details; the recursion still visits the
		// children of virtual nodes.
		if ( subprojectHierarchy.getProjectId() >= 10000 ) {
			Project project = projectManager.getProjectObj( subprojectHierarchy.getProjectId() );
			
			ProjectCategory projectCategory = project.getProjectCategory();
			subprojectHierarchy.setProjectCategoryName( projectCategory != null ? projectCategory.getName() : null );
			
			ApplicationUser projectLead = project.getProjectLead();
			if ( projectLead != null ) {
				subprojectHierarchy.setLeadDisplayName( projectLead.getDisplayName() );
				subprojectHierarchy.setLeadUsername( projectLead.getUsername() );
				subprojectHierarchy.setLeadAvatarURL( avatarHelper.getAbsoluteAvatarURL( projectLead, 
						Avatar.Size.smallerThan( 16 ) ) );
			}
		}
		
		for ( ProjectHierarchy child : subprojectHierarchy.getChildren() ) 
			setExtendedProjectInfo( child );
	}

	/**
	 * Checks run in order: duplicate name, blank name, then existence. The change is saved
	 * directly, without the explicit Txn used by addVirtualProject.
	 */
	@Override
	public void renameVirtualProject( int id, String newName ) throws ValidationException {
		Optional<VirtualProject> virtualProjectByName = getVirtualProjectByName( newName );
		
		if ( virtualProjectByName.isPresent() ) {
			throw new ValidationException( "A virtual project with this name already exist" );
		}
		
		if ( newName.trim().length() == 0 ) {
			throw new ValidationException( "Name is mandatory for virtual projects" );
		}
		
		Optional<VirtualProject> virtualProject = getVirtualProjectById( id );
		if ( !virtualProject.isPresent() ) {
			throw new ValidationException( "Virtual project doesn't exist" );
		} else {
			VirtualProject vp = virtualProject.get();
			vp.setName( newName );
			vp.save();
		}
	}

	/**
	 * The parentheses keep an OR inside the user's query from escaping the project restriction.
	 */
	private String getQueryForProject(String queryText, Long projectId) {
		return "project = " + projectId + " AND (" + queryText + ")";
	}

	/**
	 * Adds one to SEQ for every sibling under the parent at or after desiredOrder. Example:
	 * siblings 0, 1, 2 with desired order 1 become 0, 2, 3.
	 */
	private void moveProjectOrdersDown( long parentProjectId, int desiredOrder ) {
		Subproject[] subprojects = activeObjects.find( Subproject.class, 
				Query.select().where( "PARENT_PROJECT_ID = ? AND SEQ >= ?", parentProjectId, desiredOrder ) );
		for ( Subproject subproject : subprojects ) {
			subproject.setSeq( subproject.getSeq() + 1 );
			subproject.save();
		}
	}
	
	/**
	 * Unregistering stops event delivery to a disposed bean.
	 */
	@Override
	public void destroy() throws Exception {
		eventPublisher.unregister( this );
	}

	/**
	 * Registration is done here, once the bean is set up, so onProjectDelete starts receiving
	 * events.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		eventPublisher.register( this );
	}
	
	/**
	 * Descendants of the deleted project are removed from the tree as well, not moved up to its
	 * parent.
	 */
	@EventListener
	public void onProjectDelete( ProjectDeletedEvent projectDeletedEvent ) {
		Long projectId = projectDeletedEvent.getId();
		
		removeFromSubprojectsHierarchy( projectId );
	}
}
