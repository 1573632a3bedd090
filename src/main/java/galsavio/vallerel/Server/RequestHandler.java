/*
 * Entry point for every HTTP request in the simpleframework server. Paths under /func/ go to the
 * REST dispatcher with that prefix removed. Other paths are served by the static file handler, for
 * GET only. The catch blocks turn each failure into a status code with a short description.
 */
package galsavio.vallerel.Server;

import galsavio.vallerel.Engine.AuthRequiredException;
import galsavio.vallerel.Engine.BackendException;

import java.io.IOException;
import java.sql.SQLException;

import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.vallerel.rest.LookupException;
import app.vallerel.rest.NotFoundException;
import app.vallerel.rest.RequestDispatcher;
import app.vallerel.rest.RouteException;

public class RequestHandler implements Container {
	private static final Logger LOG = LoggerFactory.getLogger( RequestHandler.class.getName() );

	RequestHandler(
		StaticFileHandler staticFileHandler,
		RequestDispatcher restHandler) {
		this.staticHandler = staticFileHandler;
		this.restHandler = restHandler;
	}

	@Override
	public void handle(
		Request request,
		Response response) {
		// The catch blocks map exceptions to statuses: a bad parameter gives 400, a missing file
		// or route 404, AuthRequiredException 401 and BackendException 403. I/O, lookup or SQL
		// failures give 500, and any other exception also gives 500 through the last catch.
		try {
			final Path rawPath = request.getPath();
			String path = rawPath.getPath();
			if( path.startsWith("/func/") ) {
				LOG.debug("Rest request: {}", path);
				// Example: '/func/users/list' reaches the dispatcher as 'users/list'.
				path = path.substring( "/func/".length() );

				restHandler.serve(path, request, response);
			} else {
				final String method = request.getMethod();
				// Any method other than GET, HEAD included, gets 405 here.
				switch (method) {
					case "GET":
						staticHandler.serveFile(path, response);
						break;
					default:
						LOG.info("Ignoring request method {}", method);
						sendError( response, 405, "Method not allowed", null );
				}
			}
		} catch( IllegalArgumentException iae ) {
			LOG.debug("illegal parameter", iae);
			sendError( response, 400, "Invalid parameter", iae );
		} catch( NotFoundException nfe ) {
			LOG.debug("File not found", nfe);
			sendError( response, 404, "File not found", nfe );
		} catch( RouteException re ) {
			LOG.debug("Function not found", re);
			sendError( response, 404, "Function not found", re );
		} catch( AuthRequiredException are ) {
			LOG.debug("Auth fail", are);
			sendError( response, 401, "Authorization required", are );
		} catch( BackendException be ) {
			LOG.debug("Auth fail", be);
			sendError( response, 403, "Forbiddden", be );
		} catch( IOException | LookupException | SQLException ie ) {
			LOG.error("Internal error handling request", ie);
			sendError( response, 500, "Internal error", ie );
		} catch( Exception e ) {
			LOG.error("Nasty unchecked/unexpected exception", e);
			sendError( response, 500, "Internal error", e );
		}
	}

	private static void sendError(
		Response response,
		int code,
		String description,
		Exception exception)
	{
		// The exception is logged where it is caught; the reply holds only the description.
		RequestDispatcher.sendError( response, code, description, null );
	}

	private final StaticFileHandler staticHandler;
	private final RequestDispatcher restHandler;
}
