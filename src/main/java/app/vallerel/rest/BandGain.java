package app.vallerel.rest;

/**
 * A gain stage whose level is in dB, 0 being unity. While the band's output runs above unity
 * (32767 / sqrt(2)) the level is cut, so the level tells how loud the band is.
 */
public final class BandGain {
    private static final double UNITY = 32767.0 / Math.sqrt(2.0);
    // How far the level is cut for each frame above unity, in dB.
    private static final double CUT_STEP = 0.01;

    private double level = 0.0;

    public void setLevel(double level) {
        this.level = level;
    }

    public double getLevel() {
        return level;
    }

    public void process(FrameState frame) {
        // Converts dB to a linear factor: 0 dB gives 1, -6 dB gives about 0.501, -20 dB gives 0.1.
        final double gain = Math.pow(10.0, level / 20.0);
        frame.left *= gain;
        frame.right *= gain;
        // The level is checked after scaling, so a cut only affects the next frame. The level only
        // ever falls here; setLevel is the only way to raise it.
        if (Math.max(Math.abs(frame.left), Math.abs(frame.right)) > UNITY) {
            level -= CUT_STEP;
        }
    }
}
