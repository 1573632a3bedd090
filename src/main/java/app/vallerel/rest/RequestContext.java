package app.vallerel.rest;

import galsavio.vallerel.Engine.Backend;
import galsavio.vallerel.Server.Rest.Response.LoginInfo;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * What a route handler gets for one request: the path below its route, the HTTP exchange, the
 * backend and the caller.
 */
public final class RequestContext {
    public final String idParam;
    public final Request request;
    public final Response response;
    public final Backend backend;
    public final LoginInfo info;

    /**
     * A new context is built for each request. The fields are final, but the objects they refer to
     * are shared, not copied.
     */
    public RequestContext(String idParam, Request request, Response response, Backend backend,
            LoginInfo info) {
        this.idParam = idParam;
        this.request = request;
        this.response = response;
        this.backend = backend;
        this.info = info;
    }
}
