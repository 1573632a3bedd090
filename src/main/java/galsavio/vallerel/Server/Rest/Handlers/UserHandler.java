/*
 * Manages user accounts over REST. GET lists users or returns one by id, and POST creates a user
 * after checking name, role and password. PUT replaces a user's name, role and password, and
 * DELETE removes a user after confirming it exists. Request bodies are parsed with Gson into
 * UserInfo, and results go back as JSON, or as an empty reply for PUT and DELETE. User id 1 is
 * treated specially: creation never reuses it, and updates keep its role fixed.
 */
package galsavio.vallerel.Server.Rest.Handlers;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

import app.vallerel.rest.RequestContext;
import app.vallerel.rest.RequestDispatcher;
import app.vallerel.rest.RouteHandler;

public final class UserHandler extends RouteHandler
{
    public UserHandler(String urlpath)
    {
        super(urlpath, false);
    }

    @Override
    public final void onGet(RequestContext context)
            throws java.sql.SQLException
    {
        // Without an id, the whole user list is returned.
        if(context.idParam.length() <= 0) {
            final UserList ulist = context.backend.getUserList();
            RequestDispatcher.sendJson(context.response, ulist);
        } else {
            final long theId =
                    RequestDispatcher.parseLongParam(context.idParam,
                            "user id");

            final galsavio.vallerel.Persistence.UserInfo ui =
                    context.backend.getUser(theId);
            RequestDispatcher.sendJson(context.response, ui);
        }
    }

    @Override
    public final void onPost(RequestContext context)
    {
        final Gson gson = new Gson();
        galsavio.vallerel.Persistence.UserInfo ui;
        try(final InputStreamReader reader =
                new InputStreamReader(context.request.getInputStream()))
        {
            ui = gson.fromJson(reader,
                    galsavio.vallerel.Persistence.UserInfo.class);
        } catch(final IOException e) {
            throw new IllegalArgumentException("Could not read POST body");
        }

        if(null == ui.getName()) {
            throw new IllegalArgumentException("name is required");
        }

        if(ui.getRole()
                == galsavio.vallerel.Persistence.UserInfo.Role.UNKNOWN)
        {
            throw new IllegalArgumentException("invalid role");
        }

        // A password is required on create, unlike PUT, where an empty one keeps the stored
        // password.
        if(null == ui.getPassword()
                || ui.getPassword().isEmpty())
        {
            throw new IllegalArgumentException("invalid password");
        }

        if(ui.getId() == 1) { // A new user never takes the Cat's id.
            // The user is rebuilt with id 0 and the same name, role and password; any other id
            // from the client is passed on unchanged.
            ui = new galsavio.vallerel.Persistence.UserInfo(ui.getName(),
                    0,
                    ui.getRole(),
                    ui.getPassword());
        }

        final galsavio.vallerel.Persistence.UserInfo finalUI =
                context.backend.createUser(ui);
        // The user returned by the backend is sent back, not the request body.
        RequestDispatcher.sendJson(context.response, finalUI);
    }

    @Override
    public final void onPut(RequestContext context)
    {
        final long theId =
                RequestDispatcher.parseLongParam(context.idParam, "user id");
        if(0 == theId) {
            throw new IllegalArgumentException("Can not update id 0");
        }

        final Gson gson = new Gson();
        galsavio.vallerel.Persistence.UserInfo ui;
        try(final InputStreamReader reader =
                new InputStreamReader(context.request.getInputStream()))
        {
            ui = gson.fromJson(reader,
                    galsavio.vallerel.Persistence.UserInfo.class);
        } catch(final IOException e) {
            throw new IllegalArgumentException("Could not read POST body");
        }

        // The body must repeat the path id, so PUT on user 5 with a body id of 6 is rejected; an
        // id cannot be changed through this route.
        if(ui.getId() != theId) {
            throw new IllegalArgumentException("Can not change user id");
        }

        String password = ui.getPassword();
        // A null or empty password means keep the current one: the stored user is loaded and its
        // password reused, and an unknown id is reported as not found.
        if(password == null || password.isEmpty()) {
            final galsavio.vallerel.Persistence.UserInfo existingUi
                    = context.backend.getUser(theId);
            if(existingUi == null) {
                throw new IllegalArgumentException("User with this ID"
                        + " not found: " + Long.toString(theId));
            }
            password = existingUi.getPassword();
        }

        if(null == ui.getName()) {
            throw new IllegalArgumentException("Parameter required" +
                    ": name");
        }

        galsavio.vallerel.Persistence.UserInfo.Role role = ui.getRole();
        if(theId == 1) { // Cat can't change her own role.
            role = galsavio.vallerel.Persistence.UserInfo.Role.CAT;
        }

        // The update is built from the path id, the body's name, the possibly forced role and the
        // chosen password; only these four values reach updateUser.
        final galsavio.vallerel.Persistence.UserInfo finalUi
                = new galsavio.vallerel.Persistence.UserInfo(ui.getName(),
                        theId,
                        role,
                        password);
        context.backend.updateUser(finalUi);
        RequestDispatcher.sendNoContent(context.response);
    }

    @Override
    public final void onDelete(RequestContext context)
            throws java.sql.SQLException
    {
        final long theId =
                RequestDispatcher.parseLongParam(context.idParam, "user id");

        final galsavio.vallerel.Persistence.UserInfo finalUi
                = context.backend.getUser(theId);
        // The lookup comes first, so an unknown id fails with an argument error naming that id
        // before deleteUser is called.
        if(finalUi == null) {
            throw new IllegalArgumentException("User with this ID"
                    + " not found: " + Long.toString(theId));
        }

        context.backend.deleteUser(theId);
        RequestDispatcher.sendNoContent(context.response);
    }
}
