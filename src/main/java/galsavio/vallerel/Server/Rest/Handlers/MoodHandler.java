/*
 * Exposes mood records over REST. GET lists all moods or fetches one by id, POST creates a mood,
 * PUT renames one and DELETE removes one. The write methods pass context.info.id to the backend
 * along with the mood data, while the reads do not. Id 0 is refused for both PUT and DELETE, so
 * that mood can be read here but not changed.
 */
package galsavio.vallerel.Server.Rest.Handlers;

import galsavio.vallerel.Engine.AuthRequiredException;
import galsavio.vallerel.Engine.BackendException;
import galsavio.vallerel.Persistence.Mood;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

import app.vallerel.rest.RequestContext;
import app.vallerel.rest.RequestDispatcher;
import app.vallerel.rest.RouteHandler;

public final class MoodHandler extends RouteHandler
{
    public MoodHandler(String urlpath)
    {
        super(urlpath, false);
    }

    @Override
    public final void onGet(RequestContext context)
            throws java.sql.SQLException
    {
        // With no id in the path, the full mood list is returned instead of a single mood.
        if(context.idParam.length() <= 0) {
            final MoodList mlist = context.backend.getMoodList();
            RequestDispatcher.sendJson(context.response, mlist);
        } else {
            final long theId =
                    RequestDispatcher.parseLongParam(context.idParam,
                            "mood id");

            final Mood mood = context.backend.getMood(theId);
            RequestDispatcher.sendJson(context.response, mood);
        }
    }

    @Override
    public final void onPost(RequestContext context)
    {
        final Gson gson = new Gson();
        Mood mood;
        try(final InputStreamReader reader =
                new InputStreamReader(context.request.getInputStream()))
        {
            mood = gson.fromJson(reader, Mood.class);
        } catch(final IOException e) {
            throw new IllegalArgumentException("Could not read POST body");
        }

        // Only the name from the body is used: createMood gets the name and context.info.id, and
        // the mood it returns is sent back.
        if(null == mood.getName()) {
            throw new IllegalArgumentException("name is required");
        }

        final Mood finalMood = context.backend.createMood(context.info.id,
                mood.getName());
        RequestDispatcher.sendJson(context.response, finalMood);
    }

    @Override
    public final void onPut(RequestContext context)
    {
        final long theId =
                RequestDispatcher.parseLongParam(context.idParam, "id");
        // This is checked before the body is parsed, so id 0 is rejected whatever the body holds.
        if(0 == theId) {
            throw new IllegalArgumentException("Can not update mood 0");
        }

        final Gson gson = new Gson();
        Mood mood;
        try(final InputStreamReader reader =
                new InputStreamReader(context.request.getInputStream()))
        {
            mood = gson.fromJson(reader, Mood.class);
        } catch(final IOException e) {
            throw new IllegalArgumentException("Could not read POST body");
        }

        // The path id wins over any id in the body, and only the name comes from the JSON, so PUT
        // on mood 4 with the name "Calm" yields Mood("Calm", 4).
        final Mood changedMood = new Mood(mood.getName(), theId);
        context.backend.updateMood(context.info.id, changedMood);
        // Nothing is echoed back; the client gets an empty response.
        RequestDispatcher.sendNoContent(context.response);
    }

    @Override
    public final void onDelete(RequestContext context)
            throws AuthRequiredException,
            BackendException,
            java.sql.SQLException
    {
        final long theId =
                RequestDispatcher.parseLongParam(context.idParam, "id");
        // This is the same guard as in PUT: mood 0 cannot be deleted through this route.
        if(0 == theId) {
            throw new IllegalArgumentException("Can not update mood 0");
        }

        context.backend.deleteMood(context.info.id, theId);
        RequestDispatcher.sendNoContent(context.response);
    }
}
