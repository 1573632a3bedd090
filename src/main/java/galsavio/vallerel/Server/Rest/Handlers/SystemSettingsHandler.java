/*
 * Reads and writes the system settings object. GET returns the backend's SystemSettings. POST and
 * PUT both parse a SystemSettings body and pass it to updateSystemSettings. No id parameter is
 * read, and both write methods answer with whatever the backend returns.
 */
package galsavio.vallerel.Server.Rest.Handlers;

import galsavio.vallerel.Persistence.SystemSettings;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

import app.vallerel.rest.RequestContext;
import app.vallerel.rest.RequestDispatcher;
import app.vallerel.rest.RouteHandler;

public final class SystemSettingsHandler extends RouteHandler
{
    public SystemSettingsHandler(String urlpath)
    {
        super(urlpath, false);
    }

    @Override
    public final void onGet(RequestContext context)
    {
        final SystemSettings ss = context.backend.getSystemSettings();
        RequestDispatcher.sendJson(context.response, ss);
    }

    @Override
    public final void onPost(RequestContext context)
    {
        final Gson gson = new Gson();
        SystemSettings ss;
        try(final InputStreamReader reader =
                new InputStreamReader(context.request.getInputStream()))
        {
            // The Gson result goes to the backend without any check in this method.
            ss = gson.fromJson(reader, SystemSettings.class);
        } catch(final IOException e) {
            throw new IllegalArgumentException("Could not read POST body");
        }

        // The reply is the backend's result, so the client sees the settings as
        // updateSystemSettings reports them rather than as they were sent.
        final SystemSettings result = context.backend.updateSystemSettings(ss);
        RequestDispatcher.sendJson(context.response, result);
    }

    @Override
    public final void onPut(RequestContext context)
    {
        final Gson gson = new Gson();
        SystemSettings ss;
        try(final InputStreamReader reader =
                new InputStreamReader(context.request.getInputStream()))
        {
            // These are the same steps as onPost; only the error text differs.
            ss = gson.fromJson(reader, SystemSettings.class);
        } catch(final IOException e) {
            throw new IllegalArgumentException("Could not read PUT body");
        }

        final SystemSettings result = context.backend.updateSystemSettings(ss);
        RequestDispatcher.sendJson(context.response, result);
    }
}
