package app.vallerel.rest;

/**
 * One stereo sample.
 */
public final class FrameState {
    /**
     * The fields are public and mutable so each processing stage can change the frame in place.
     */
    public double left;
    public double right;
}
