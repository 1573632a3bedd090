/*
 * An unchecked exception that Backend throws when a username matches no user.
 */
package app.vallerel.rest;

public class LookupException extends RuntimeException {
    public LookupException(String message) {
        super(message);
    }
}
