/*
 * An unchecked exception that carries only a message, with no cause.
 */
package app.vallerel.rest;

public class RouteException extends RuntimeException {
    public RouteException(String message) {
        super(message);
    }
}
