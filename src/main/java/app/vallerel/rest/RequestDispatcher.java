/*
 * Routes REST requests, each named by a path string, to RouteHandler objects and writes JSON,
 * empty or plain-text error responses. The constructor fills two ordered lists: handlers, open to
 * signed-in callers and, for a few GET paths, guests; and adminHandlers, reached only by callers
 * whose role is CAT. serve answers "login" itself by issuing a token of the form "userId|random".
 * For every other path it rebuilds the caller from that token in the Authorization header, then
 * dispatches by HTTP method to the first matching handler. The anonymous handlers use the public
 * static helpers to read parameters and write replies.
 */
package app.vallerel.rest;

import galsavio.vallerel.Engine.AuthenticationException;
import galsavio.vallerel.Engine.Backend;
import galsavio.vallerel.Engine.BadRequestException;
import galsavio.vallerel.Persistence.UserInfo;
import galsavio.vallerel.Server.Rest.Handlers.CompressionSettingsHandler;
import galsavio.vallerel.Server.Rest.Handlers.MoodHandler;
import galsavio.vallerel.Server.Rest.Handlers.MoodListHandler;
import galsavio.vallerel.Server.Rest.Handlers.SystemSettingsHandler;
import galsavio.vallerel.Server.Rest.Handlers.StatusHandler;
import galsavio.vallerel.Server.Rest.Handlers.UserHandler;
import galsavio.vallerel.Server.Rest.Response.HistoryInfo;
import galsavio.vallerel.Server.Rest.Response.LoginInfo;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Random;

import lombok.SneakyThrows;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
  API description...

  status/megaSuck?trackId=n:                GET
  status/moodNo?trackId=n&moodId=n:         GET
  status/moodYes?trackId=n&moodId=n:        GET
  status/suckLess?trackId=n:                GET
  status/suckMore?trackId=n:                GET

  history/megaSuck, history/moodNo, history/moodYes, history/suckLess,
  history/suckMore: same parameters as the status/ variants (except megaSuck)

  history?when=w:                           GET     get history (default "all")

  visible?visible=true|false:               PUT     set user visibility

  settings:                                 GET     get current settings

  login?id=n&password=n:                    log in, returns a user token

*/
public class RequestDispatcher {
    /**
     * Used by sendError and authenticate to record failures that cannot be reported to the client,
     * and by serve to trace each path.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RequestDispatcher.class);

    private final Backend backend;
    /**
     * SecureRandom source for the numeric second half of login tokens.
     */
    private final Random random;
    /**
     * Searched in insertion order and the first handler whose matches accepts the path wins, so
     * order matters for any handler that matches by prefix.
     */
    private final ArrayList<RouteHandler> handlers;
    /**
     * Searched only after no entry in handlers matched, and only for CAT-role callers.
     */
    private final ArrayList<RouteHandler> adminHandlers;

    public RequestDispatcher(Backend backend) {
        random = new SecureRandom();
        this.handlers = new ArrayList<RouteHandler>();
        this.adminHandlers = new ArrayList<RouteHandler>();
        this.backend = backend;

        // The status/ votes pass true as the last backend argument, while the history/ variants
        // make the same calls with false. readLongParam runs before the backend is touched, so a
        // missing or non-numeric trackId ends the request with IllegalArgumentException and
        // records no vote.
        handlers.add(new RouteHandler("status/megaSuck", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                final long trackId = readLongParam(ctx.request, "trackId");
                ctx.backend.voteMegaSuck(ctx.info.id, trackId, true);
                sendNoContent(ctx.response);
            }
        });

        handlers.add(new RouteHandler("status/moodNo", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                final long trackId = readLongParam(ctx.request, "trackId");
                final long moodId = readLongParam(ctx.request, "moodId");
                ctx.backend.voteMoodNo(ctx.info.id, moodId, trackId, true);
                sendNoContent(ctx.response);
            }
        });

        handlers.add(new RouteHandler("status/moodYes", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                final long trackId = readLongParam(ctx.request, "trackId");
                final long moodId = readLongParam(ctx.request, "moodId");
                ctx.backend.voteMoodYes(ctx.info.id, moodId, trackId, true);
                sendNoContent(ctx.response);
            }
        });

        handlers.add(new RouteHandler("status/suckLess", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                final long trackId = readLongParam(ctx.request, "trackId");
                // voteSuckLess takes no flag, so status/suckLess and history/suckLess make
                // identical backend calls.
                ctx.backend.voteSuckLess(ctx.info.id, trackId);
                sendNoContent(ctx.response);
            }
        });

        handlers.add(new RouteHandler("status/suckMore", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                final long trackId = readLongParam(ctx.request, "trackId");
                ctx.backend.voteSuckMore(ctx.info.id, trackId, true);
                sendNoContent(ctx.response);
            }
        });

        // Built with a one-argument constructor, so its match mode is set inside that class.
        handlers.add(new MoodListHandler("status/setMoodList"));

        handlers.add(new StatusHandler("status"));

        handlers.add(new RouteHandler("history/moodNo", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                final long trackId = readLongParam(ctx.request, "trackId");
                final long moodId = readLongParam(ctx.request, "moodId");
                ctx.backend.voteMoodNo(ctx.info.id, moodId, trackId, false);
                sendNoContent(ctx.response);
            }
        });

        handlers.add(new RouteHandler("history/moodYes", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                final long trackId = readLongParam(ctx.request, "trackId");
                final long moodId = readLongParam(ctx.request, "moodId");
                ctx.backend.voteMoodYes(ctx.info.id, moodId, trackId, false);
                sendNoContent(ctx.response);
            }
        });

        handlers.add(new RouteHandler("history/suckLess", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                final long trackId = readLongParam(ctx.request, "trackId");
                ctx.backend.voteSuckLess(ctx.info.id, trackId);
                sendNoContent(ctx.response);
            }
        });

        handlers.add(new RouteHandler("history/suckMore", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                final long trackId = readLongParam(ctx.request, "trackId");
                ctx.backend.voteSuckMore(ctx.info.id, trackId, false);
                sendNoContent(ctx.response);
            }
        });

        handlers.add(new RouteHandler("history", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                // A missing when falls back to "all"; any other value is passed unchanged to
                // HistoryInfo.getHistory.
                String when = ctx.request.getParameter("when");
                if (when == null) {
                    when = "all";
                }

                sendJson(ctx.response, HistoryInfo.getHistory(ctx.backend, ctx.info.id, when));
            }
        });

        // visible
        handlers.add(new RouteHandler("visible", true) {
            @Override
            public final void onPut(RequestContext ctx) {
                // Only the exact string "true" makes the user visible; any other present value,
                // such as "TRUE" or "yes", makes them invisible, and an absent parameter throws.
                String visible = ctx.request.getParameter("visible");
                if (visible == null) {
                    throw new IllegalArgumentException("visible not found");
                }
                if (visible.equals("true")) {
                    ctx.backend.makeVisible(ctx.info.id);
                } else {
                    ctx.backend.makeInvisible(ctx.info.id);
                }
                sendNoContent(ctx.response);
            }
        });

        // settings [get]
        handlers.add(new RouteHandler("settings", true) {
            @Override
            public final void onGet(RequestContext ctx) {
                sendJson(ctx.response, ctx.backend.getSystemSettings());
            }
        });

        // Admin routes, reached only after serve has checked for the CAT role and no entry in
        // handlers matched.
        adminHandlers.add(new MoodHandler("mood"));
        adminHandlers.add(new CompressionSettingsHandler("compression"));
        adminHandlers.add(new UserHandler("admin/user"));
        adminHandlers.add(new SystemSettingsHandler("admin/settings"));
    }

    /**
     * For example, ?trackId=42 yields 42, ?trackId=abc throws "trackId is not a number", and no
     * trackId throws "trackId not found".
     */
    public static long readLongParam(Request request, String name) {
        return parseLongParam(request.getParameter(name), name);
    }

    /**
     * SneakyThrows lets an IOException from getPrintStream escape unchecked. Closing the stream
     * without writing a body finishes the 204 reply.
     */
    @SneakyThrows
    public static void sendNoContent(Response response) {
            response.setCode(204); // No Content
            response.getPrintStream().close();
    }

    @SneakyThrows
    public static void sendJson(Response response, Object object) {
        // The content type is set before the stream is opened. Gson, with default settings, writes
        // directly into the stream, and try-with-resources closes it to end the body.
        response.setContentType("application/json");
        final Gson gson = new Gson();
        try (final PrintStream out = response.getPrintStream()) {
            gson.toJson(object, out);
        }
    }

    /**
     * Resetting discards whatever a handler had already set or written, so the error replaces a
     * partial reply; a failed reset is only logged, and the status is still set. The body is "That
     * didn't work: " followed by the message, or by the stack trace when an exception is given.
     */
    public static void sendError(Response response, int httpCode, String errorMessage, Exception exception) {
        try {
            response.reset();
        } catch (IOException e) {
            LOG.error("Could not reset HTTP response. AUGH.", e);
        }
        response.setCode(httpCode);
        response.setDescription(errorMessage);
        response.setContentType("text/plain; charset=UTF-8");
        try (PrintStream out = response.getPrintStream()) {
            out.print("That didn't work: ");
            if (exception == null) {
                out.print(errorMessage);
            } else {
                exception.printStackTrace(out);
            }
        } catch (IOException e) {
            LOG.error("Error while trying to send error response body.", e);
        }
    }

    /**
     * Long.parseLong accepts "-3" and "+5" but rejects "5.0" and out-of-range values such as
     * "9223372036854775808". Each of these surfaces as the same "is not a number"
     * IllegalArgumentException.
     */
    public static long parseLongParam(String paramValue, String paramName) {
        if (paramValue == null) {
            throw new IllegalArgumentException(String.format("%1s not found", paramName));
        }
        try {
            return Long.parseLong(paramValue);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("%1s is not a number", paramName));
        }
    }

    /**
     * SneakyThrows lets checked exceptions from handlers escape unchecked, so most failures leave
     * here as exceptions rather than as written responses; only the non-admin 401 is written
     * directly.
     */
    @SneakyThrows
    public final void serve(String path, Request request, Response response) throws SQLException {
        LOG.debug("serve: {}", path);

        if (path.equals("login")) {
            // Login is only the one method without requiring user auth
            final String id = request.getParameter("id");
            final String password = request.getParameter("password");
            // An empty password passes this check; only a missing password, or a missing or empty
            // id, is rejected here.
            if (id == null || password == null || id.isEmpty()) {
                throw new AuthenticationException("id or password not supplied");
            }

            // The user is looked up first to get the numeric id for the token before backend.login
            // sees it. For example, user 17 and a draw of 123456 give "17|123456";
            // nextInt(2000000000) draws from 0 to 1999999999.
            UserInfo userInfo = backend.findUser(id);
            if (userInfo == null) {
                // Not found.
                throw new AuthenticationException("id/password fail");
            } else {
                final long userId = userInfo.getId();
                final String token = String.format("%d|%d", userId, random.nextInt(2000000000));
                // The password check is done by backend.login. A null result gives the same
                // message as an unknown id, so the client cannot tell which part failed.
                userInfo = backend.login(id, password, token);
                if (userInfo == null) {
                    // Not found
                    throw new AuthenticationException("id/password fail");
                } else {
                    // Success! Return info to successful login
                    final LoginInfo loginInfo = new LoginInfo(
                            userInfo.getId(),
                            userInfo.getName(),
                            userInfo.getRole(),
                            token);
                    sendJson(response, loginInfo);
                }
            }
        } else {
            // Look at Authorization header and send to failure path if not
            // valid
            LoginInfo info = this.authenticate(request);
            if (info == null) {
                // not authenticated. Looks for Authorization header with a
                // valid user token. For a GET request, we allow some requests
                // to be anonymous. Anything else is a fail.
                if (!request.getMethod().equals("GET")) {
                    throw new AuthenticationException("not logged in");
                }
                // Guest access uses exact path equality, so "history" is allowed but
                // "history/moodYes" is not, and an anonymous vote throws.
                switch (path) {
                    case "history":
                    case "mood":
                    case "mood/":
                    case "status":
                    case "settings":
                        // Get the basics as a guest user.
                        info = new LoginInfo(UserInfo.Guest, "");
                        break;

                    default:
                        throw new AuthenticationException("not logged in");
                }
            }

            // Find suitable handler and invoke appropriate callback...
            for (RouteHandler rh : handlers) {
                if (rh.matches(path)) {
                    final String relPath = rh.relativePath(path);
                    final RequestContext ctx = new RequestContext(
                            relPath,
                            request,
                            response,
                            backend,
                            info);
                    switch (request.getMethod()) {
                        case "GET":
                            rh.onGet(ctx);
                            break;

                        case "PUT":
                            rh.onPut(ctx);
                            break;

                        case "DELETE":
                            rh.onDelete(ctx);
                            break;

                        case "POST":
                            rh.onPost(ctx);
                            break;

                        default:
                            throw new BadRequestException(
                                    "Illegal method: " + request.getMethod());
                    }
                    return; // Got it. Gtfo!
                }
            }

            // Reached only when no public handler matched, including for guests.
            if (info.role != UserInfo.Role.CAT) {
                // Not an admin. Stop now
                sendError(response, 401, "Access denied", null);
                return;
            }

            // Remaining paths go through admin only handlers
            for (RouteHandler rh : adminHandlers) {
                if (rh.matches(path)) {
                    final String relPath = rh.relativePath(path);
                    final RequestContext ctx = new RequestContext(
                            relPath,
                            request,
                            response,
                            backend,
                            info);
                    switch (request.getMethod()) {
                        case "GET":
                            rh.onGet(ctx);
                            break;

                        case "PUT":
                            rh.onPut(ctx);
                            break;

                        case "DELETE":
                            rh.onDelete(ctx);
                            break;

                        case "POST":
                            rh.onPost(ctx);
                            break;

                        default:
                            throw new BadRequestException(
                                    "Illegal method: " + request.getMethod());
                    }
                    return; // Got it. Gtfo!
                }
            }
            // Thrown when neither list matched, so serve never returns without a handler having
            // run or an error having been raised or written.
            throw new RouteException("No handler found: " + path);
        }
    }

    /**
     * For example, "Bearer 17|123456" gives userToken "17|123456", separator 2 and userId 17, and
     * findUserByToken then checks the whole token. A missing "Bearer " prefix, no '|', or a
     * non-integer id returns null, which sends serve to its guest-or-reject path.
     */
    private LoginInfo authenticate(Request request) {
        // returns non-null if the user's token is valid.
        final String authHeader = request.getValue("Authorization");
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            return null;
        }
        // 7 is the length of "Bearer ".
        final String userToken = authHeader.substring(7);
        final int separator = userToken.indexOf('|');

        // user token always contains a userId at the beginning:
        if (separator < 0) return null;
        final String userIdText = userToken.substring(0, separator);
        final int userId;
        try {
            userId = Integer.parseInt(userIdText);
        } catch (NumberFormatException e) {
            LOG.warn("User id from user token is not a valid number: {}", userIdText);
            return null;
        }
        final UserInfo info = backend.findUserByToken(userId, userToken);
        return info == null ? null : new LoginInfo(info, "");
    }
    
}
