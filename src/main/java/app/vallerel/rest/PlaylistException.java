/*
 * An unchecked exception that Backend throws when mp3Root is unset or empty.
 */
package app.vallerel.rest;

public class PlaylistException extends RuntimeException {
    public PlaylistException(String message) {
        super(message);
    }
}
