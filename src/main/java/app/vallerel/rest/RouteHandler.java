/*
 * Base class for one REST route: it holds a path and a match mode. The dispatcher calls matches,
 * then relativePath, then one on* method. Each on* method throws a RouteException naming the
 * method and path unless a subclass overrides it, so subclasses override only the methods they
 * serve.
 */
package app.vallerel.rest;

import galsavio.vallerel.Engine.AuthenticationException;
import galsavio.vallerel.Engine.BadRequestException;

import java.sql.SQLException;

public abstract class RouteHandler {

    private String path;
    private boolean exactMatch;

    /**
     * In prefix mode, "admin/user" matches both "admin/user/5" and "admin/users".
     */
    public final boolean matches(final String requestPath) {
        // If exact match is set, then path has to match exactly. Otherwise,
        // requestPath has to start with path.
        if (exactMatch) {
            return requestPath.equals(path);
        } else {
            return requestPath.startsWith(path);
        }
    }

    /**
     * For path "admin/user", the request "admin/user/5" leaves "/5", which becomes "5", and
     * "admin/user" itself gives "". This assumes matches returned true; a shorter requestPath
     * makes substring throw.
     */
    public final String relativePath(final String requestPath) {
        if (exactMatch) {
            return ""; // no relative path if exact mode match
        }
        String relPath = requestPath.substring(path.length());
        if (relPath.startsWith("/")) {
            relPath = relPath.substring(1);
        }
        return relPath;
    }

    public RouteHandler(String path, boolean exactMatch) {
        this.path = path;
        this.exactMatch = exactMatch;
    }

    public void onGet(RequestContext ctx)
            throws SQLException, RouteException
    {
        throw new RouteException("GET:" + path);
    }

    public void onPost(RequestContext ctx)
            throws RouteException
    {
        throw new RouteException("POST:" + path);
    }

    public void onPut(RequestContext ctx)
            throws RouteException
    {
        throw new RouteException("PUT:" + path);
    }

    public void onDelete(RequestContext ctx)
            throws AuthenticationException, BadRequestException, SQLException, RouteException
    {
        throw new RouteException("DELETE:" + path);
    }
}
