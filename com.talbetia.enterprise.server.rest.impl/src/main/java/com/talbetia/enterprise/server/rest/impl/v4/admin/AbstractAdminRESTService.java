package com.talbetia.enterprise.server.rest.impl.v4.admin;

import com.talbetia.enterprise.server.admin.UserManager;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.executor.ExecutorManager;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.admin.roles.Role;
import com.talbetia.enterprise.server.rest.api.v4.admin.roles.ent.UserRole;
import com.talbetia.enterprise.server.rest.api.v4.admin.users.User;
import com.talbetia.enterprise.server.rest.api.v4.admin.users.ent.SingleUser;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.PermissionException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Abstract rest implementation in the administration scope.
 *
 */
public class AbstractAdminRESTService extends AbstractRESTService {

    /**
     * The user manager.
     */
    protected final UserManager m_userManager;



    /**
     * The rmi manager.
     */
    protected ExecutorManager m_rmiManager = ApplicationContext.getDefault().getService(ExecutorManager.class);

    /**
     * Constructor
     */
    protected AbstractAdminRESTService() {
        // If no UserManager service is registered, fall back to DummyUserManager so construction
        // never fails. Each user operation then fails individually with
        // UnsupportedOperationException.
        UserManager man;
        try {
            man = ApplicationContext.getDefault().getService(UserManager.class);
        } catch (ApplicationContext.NoSuchServiceException e) {
            //dummy user manager
            man = new DummyUserManager();
        }
        m_userManager = man;
    }

    /**
    *
    * Helper method responsible for creating the default response.
    * @param entity
    * @return the created response
    */
   protected Response createResponse(final Object entity) {
       // The ETag is only as precise as the entity's hashCode: two states with the same hash
       // produce the same tag and a 304. A null entity throws NullPointerException here.
       final EntityTag eTag = new EntityTag(Integer.toHexString(entity.hashCode()));
       Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
       if (responseBuilder != null) {
           // Send 304 if resource didn't change
           return responseBuilder.build();
       }
       // The tag is also set on the 200 response so the client can send it back with
       // If-None-Match.
       responseBuilder = addProfileLink(Response.ok().tag(eTag));

       return responseBuilder
           .entity(entity)
           .build();
   }


   /**
    * Builds the single user for the user representation
    *
    * @param userName
    * @param roles
    * @return the newly created and populated user
    */
   protected SingleUser createUser(final String userName, final List<String> roles) {
       // The delete and edit controls point at the same user URI. The edit control embeds a JSON
       // template so clients know the shape of the PUT body.
       SingleUser.SingleUserBuilder builder = SingleUser.builder(userName)
           .roles(roles)
           .addControl(
               Control.builder(KnimeRelations.DELETE, m_uriInfo.getBaseUriBuilder().path(User.class).build(userName)).title("Delete user")
               .method(HttpMethod.DELETE).build())
           .addControl(
               Control.builder(Relation.EDIT, m_uriInfo.getBaseUriBuilder().path(User.class).build(userName))
               .title("Update user").method(HttpMethod.PUT).template(createUserTemplate())
               .encoding(Control.Encoding.Json).build())
           .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build())
           .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE);
       return builder.build();
   }

   /**
    * A template used for the creation of a single user
    *
    * @return the user template used to create the user
    */
   protected static SingleUser createUserTemplate() {
       // These placeholder values only show the field layout of a user; they do not describe a
       // real account.
       return SingleUser.builder("user_name")
           .password("user_password")
           .roles(Arrays.asList("role1", "role2"))
           .build();
   }

   /**
    * Checks whether the requested user has admin access rights.
    */
   protected void checkUserRights() throws PermissionException {
       // Signals failure by throwing, so callers rely on the exception to stop the request.
       if (!m_userRightsManager.isAdmin()) {
           throw new PermissionException("Admin access only!");
       }
   }

   /**
    * Generates a role for the given role name.
    * @param roleName the name of the role
    * @return a new user role for the provided role name.
    * @throws SQLException if querying the database fails.
    */
   protected UserRole createUserRole(final String roleName) throws SQLException {
       // With DummyUserManager in place, this call throws UnsupportedOperationException in
       // addition to the declared SQLException.
       final List<com.talbetia.enterprise.server.admin.User> users = m_userManager.getUsers(roleName);
       final List<String> userNames = users.stream().map(u -> u.getName()).collect(Collectors.toList());
       UserRole.RoleBuilder builder = UserRole.builder(roleName)
           .users(userNames)
           .addControl(
               Control.builder(KnimeRelations.DELETE, m_uriInfo.getBaseUriBuilder().path(Role.class).build(roleName))
                   .title("Delete role").method(HttpMethod.DELETE).build())
           .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build())
           .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE);
       return builder.build();
   }

}
