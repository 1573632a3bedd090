package galsavio.vallerel.Server.Rest.Handlers;

import app.vallerel.rest.RequestContext;
import app.vallerel.rest.RequestDispatcher;
import app.vallerel.rest.RouteHandler;

public final class StatusHandler extends RouteHandler
{
    public StatusHandler(String urlpath)
    {
        super(urlpath, true);
    }

    @Override
    public final void onGet(RequestContext context)
    {
        RequestDispatcher.sendJson(context.response,
                context.backend.getStatus(context.info.id));
    }
}
