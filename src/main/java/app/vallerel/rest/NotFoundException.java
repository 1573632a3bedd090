/*
 * An unchecked exception that carries only a message, with no cause.
 */
package app.vallerel.rest;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
