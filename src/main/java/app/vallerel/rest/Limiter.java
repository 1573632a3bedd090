package app.vallerel.rest;

/**
 * Keeps each channel within plus or minus the threshold.
 */
public final class Limiter {
    private double threshold = 32767.0;

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void process(FrameState frame) {
        // This is a hard clip: a value past either bound is replaced by that bound, and its sign
        // is kept.
        frame.left = Math.max(-threshold, Math.min(threshold, frame.left));
        frame.right = Math.max(-threshold, Math.min(threshold, frame.right));
    }
}
