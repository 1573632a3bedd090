/*
 * Handles the whole mood list at once. GET returns the backend's list, and POST hands a parsed
 * list to setMoodList together with context.info.id.
 */
package galsavio.vallerel.Server.Rest.Handlers;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

import app.vallerel.rest.RequestContext;
import app.vallerel.rest.RequestDispatcher;
import app.vallerel.rest.RouteHandler;

public final class MoodListHandler extends RouteHandler
{
    public MoodListHandler(String urlpath)
    {
        super(urlpath, false);
    }

    @Override
    public final void onGet(RequestContext context)
            throws java.sql.SQLException
    {
        final MoodList moods = context.backend.getMoodList();
        RequestDispatcher.sendJson(context.response, moods);
    }

    @Override
    public final void onPost(RequestContext context)
    {
        final Gson gson = new Gson();
        MoodList moods;
        try(final InputStreamReader reader =
                new InputStreamReader(context.request.getInputStream()))
        {
            // Gson maps the body straight onto MoodList, and no field is checked before it goes to
            // the backend.
            moods = gson.fromJson(reader, MoodList.class);
        } catch(final IOException e) {
            throw new IllegalArgumentException("Could not read POST body");
        }

        context.backend.setMoodList(context.info.id, moods);
        // The parsed list is echoed back as sent, not reloaded from the backend, so the reply
        // shows the request rather than stored state.
        RequestDispatcher.sendJson(context.response, moods);
    }
}
