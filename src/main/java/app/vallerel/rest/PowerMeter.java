package app.vallerel.rest;

import galsavio.vallerel.Persistence.AudioPowerLevels;

/**
 * This class measures the power levels for bass, mid, and treble.
 */
public final class PowerMeter
{
    /**
     * Per-band gain stages, exposed so callers can read or adjust each band.
     */
    public final BandGain bass;
    public final BandGain mid;
    public final BandGain treble;
    private final BandSamples samples;

    private CrossoverFilter crossover;

    private final Limiter limiter;
    private final EnvelopeFollower bassFollower, midFollower, trebleFollower;
    private final EnvelopeFollower outputFollower;

    private final Accumulator bassAccumulator, midAccumulator, trebleAccumulator;

    /**
     * Construct and initialize a PowerMeter like new, suitable for immediate
     * computations.
     *
     * @param outputGain currently unused
     */
    public PowerMeter(final double outputGain) {
        bass = new BandGain();
        mid = new BandGain();
        treble = new BandGain();
        samples = new BandSamples();
        // Bands split at 120 Hz and 2200 Hz, assuming 44100 Hz input.
        crossover = new CrossoverFilter(
                120.0, 2200.0, CrossoverFilter.CrossoverSlope.HIGH, 44100.0);

        limiter = new Limiter();
        bassFollower = new EnvelopeFollower();
        midFollower = new EnvelopeFollower();
        trebleFollower = new EnvelopeFollower();
        outputFollower = new EnvelopeFollower();

        // Each follower's target differs per band. The final output follower aims at 32767, the
        // 16-bit peak.
        bassFollower.setTarget(104854.40000000001);
        midFollower.setTarget(78640.8);
        trebleFollower.setTarget(52427.200000000004);
        limiter.setThreshold(41941.76);
        outputFollower.setTarget(32767.0);

        bassAccumulator = new Accumulator();
        midAccumulator = new Accumulator();
        trebleAccumulator = new Accumulator();
    }

    /**
     * Process a single frame.
     *
     * @param raw
     */
    public final void process(final FrameState raw) {
        // 3-way split into bass, mid and treble
        crossover.split(raw, samples);

        bass.process(samples.bass);
        mid.process(samples.mid);
        treble.process(samples.treble);

        // feed level measurement filter chains
        bassFollower.process(samples.bass);
        limiter.process(samples.bass);

        midFollower.process(samples.mid);
        limiter.process(samples.mid);

        trebleFollower.process(samples.treble);
        limiter.process(samples.treble);

        // sum the three bands back into the frame for the final gain
        raw.left = samples.bass.left + samples.mid.left + samples.treble.left;
        raw.right = samples.bass.right + samples.mid.right + samples.treble.right;

        limiter.process(raw);

        outputFollower.process(raw);

        // The accumulators are fed every frame, and getLevels reports their values rather than the
        // raw gains.
        bassAccumulator.add(bass.getLevel());
        midAccumulator.add(mid.getLevel());
        trebleAccumulator.add(treble.getLevel());
    }

    /**
     * Get the levels for each band.
     *
     * @return object refrerencing values.
     */
    public final AudioPowerLevels getLevels() {
        return new AudioPowerLevels(
                bassAccumulator.getValue(),
                midAccumulator.getValue(),
                trebleAccumulator.getValue());
    }

    /**
     * Set the gain on the filter (e.g., init from persistent settings.)
     *
     * @param levels object carrying configuration values
     */
    public final void applyLevels(final AudioPowerLevels levels) {

        // refuse to accept positive levels
        final double bp = levels.getBass();
        bass.setLevel(bp > 0.0 ? 0.0 : bp);
        bassAccumulator.setValue(bp > 0.0 ? 0.0 : bp);

        final double mp = levels.getMid();
        mid.setLevel(mp > 0.0 ? 0.0 : mp);
        midAccumulator.setValue(mp > 0.0 ? 0.0 : mp);

        final double tp = levels.getTreble();
        treble.setLevel(tp > 0.0 ? 0.0 : tp);
        trebleAccumulator.setValue(tp > 0.0 ? 0.0 : tp);
    }
}
