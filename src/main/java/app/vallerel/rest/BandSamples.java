package app.vallerel.rest;

/**
 * One frame split into three bands.
 */
public final class BandSamples {
    /**
     * Every field is written by each CrossoverFilter.split, so these can be reused from frame to
     * frame.
     */
    public final FrameState bass = new FrameState();
    public final FrameState mid = new FrameState();
    public final FrameState treble = new FrameState();
}
