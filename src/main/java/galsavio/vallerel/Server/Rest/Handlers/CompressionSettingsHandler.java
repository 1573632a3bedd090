/*
 * Serves compression settings records over REST by mapping GET, POST, PUT and DELETE on one route
 * to backend calls. Each method reads what it needs from the RequestContext. idParam selects a
 * record, the request body is parsed as JSON with Gson, and context.backend does the storage work.
 * Results go out through RequestDispatcher as JSON, or as an empty reply after a delete.
 */
package galsavio.vallerel.Server.Rest.Handlers;

import galsavio.vallerel.Persistence.CompressionSettings;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

import app.vallerel.rest.RequestContext;
import app.vallerel.rest.RequestDispatcher;
import app.vallerel.rest.RouteHandler;

public final class CompressionSettingsHandler extends RouteHandler
{
    public CompressionSettingsHandler(String urlpath)
    {
        super(urlpath, false);
    }

    @Override
    public final void onGet(RequestContext context)
            throws java.sql.SQLException
    {
        // An empty idParam means the whole collection was requested, so the full list is returned;
        // any other value must parse as a long id.
        if(context.idParam.length() <= 0) {
            final CompressionSettingsList compList =
                    context.backend.getCompressionSettingsList();
            RequestDispatcher.sendJson(context.response, compList);
        } else {
            final long theId =
                    RequestDispatcher.parseLongParam(context.idParam,
                            "compression settings id");

            final CompressionSettings settings =
                    context.backend.getCompressionSettings(theId);
            RequestDispatcher.sendJson(context.response, settings);
        }
    }

    @Override
    public final void onPost(RequestContext context)
    {
        final Gson gson = new Gson();
        CompressionSettings cset;
        // Try-with-resources closes the reader, and an I/O failure becomes an
        // IllegalArgumentException, the same exception type the checks below throw.
        try(final InputStreamReader reader =
                new InputStreamReader(context.request.getInputStream()))
        {
            cset = gson.fromJson(reader, CompressionSettings.class);
        } catch(final IOException e) {
            throw new IllegalArgumentException("Could not read POST body");
        }

        // Only the name is checked; every other field reaches createCompressionSettings exactly as
        // Gson left it.
        if(null == cset.getName()) {
            throw new IllegalArgumentException("name is required");
        }

        // The reply is the object the backend returns, not the parsed body.
        final CompressionSettings result =
                context.backend.createCompressionSettings(cset);
        RequestDispatcher.sendJson(context.response, result);
    }

    @Override
    public final void onPut(RequestContext context)
    {
        final long theId =
                RequestDispatcher.parseLongParam(context.idParam, "id");

        final Gson gson = new Gson();
        CompressionSettings cset;
        try(final InputStreamReader reader =
                new InputStreamReader(context.request.getInputStream()))
        {
            cset = gson.fromJson(reader, CompressionSettings.class);
        } catch(final IOException e) {
            throw new IllegalArgumentException("Could not read POST body");
        }

        // The record is rebuilt with the id from the URL path, so any id in the body is ignored;
        // for example, PUT on id 7 with a body id of 3 updates record 7.
        final CompressionSettings dbArg
                = new CompressionSettings(theId, cset.getName(),
                        cset.getRatio(), cset.getAttack(),
                        cset.getDecay(), cset.getGain(),
                        cset.getThreshold(), cset.getBassTilt(),
                        cset.getMidTilt(), cset.getTrebleTilt());

        context.backend.updateCompressionSettings(dbArg);
        // The rebuilt object is echoed back rather than anything read from storage.
        RequestDispatcher.sendJson(context.response, dbArg);
    }

    @Override
    public final void onDelete(RequestContext context)
            throws java.sql.SQLException
    {
        final long theId =
                RequestDispatcher.parseLongParam(context.idParam, "id");

        context.backend.deleteCompressionSettings(theId);
        RequestDispatcher.sendNoContent(context.response);
    }
}
