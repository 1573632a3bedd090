package app.vallerel.rest;

/**
 * Follows the peak envelope of the frames and scales them down while it is above the target.
 */
public final class EnvelopeFollower {
    // How much of the envelope is left after each frame when the signal falls.
    private static final double RELEASE = 0.9999;

    private double target = 32767.0;
    private double envelope = 0.0;

    public void setTarget(double target) {
        this.target = target;
    }

    public void process(FrameState frame) {
        // Attack is instant: the envelope jumps to any higher peak. Otherwise it decays by RELEASE
        // each frame.
        envelope = Math.max(Math.max(Math.abs(frame.left), Math.abs(frame.right)),
                envelope * RELEASE);
        if (envelope > target) {
            // Scaling both channels by target / envelope brings the peak down to the target.
            frame.left *= target / envelope;
            frame.right *= target / envelope;
        }
    }
}
