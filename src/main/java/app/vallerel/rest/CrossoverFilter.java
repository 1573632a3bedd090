package app.vallerel.rest;

/**
 * Splits frames into bass (below lowHz), treble (above highHz) and mid, the rest, so the three
 * add up to the frame. Each filter stage adds 6 dB per octave.
 */
public final class CrossoverFilter {
    public enum CrossoverSlope {
        LOW(1),
        MEDIUM(2),
        HIGH(4);

        private final int stages;

        CrossoverSlope(int stages) {
            this.stages = stages;
        }
    }

    private final double lowCoefficient;
    private final double highPole;
    // Per stage and channel: the low-pass outputs, and the high-pass inputs and outputs.
    private final double[][] lowOut;
    private final double[][] highIn;
    private final double[][] highOut;

    public CrossoverFilter(double lowHz, double highHz, CrossoverSlope slope, double sampleRate) {
        // This is the one-pole low-pass coefficient; near 0 the output follows slowly. For
        // example, 100 Hz at 44100 Hz gives 1 - exp(-0.01425), about 0.0141.
        lowCoefficient = 1.0 - Math.exp(-2.0 * Math.PI * lowHz / sampleRate);
        // This is the high-pass pole; it comes closer to 1 as highHz falls relative to the sample
        // rate.
        highPole = Math.exp(-2.0 * Math.PI * highHz / sampleRate);
        // The inner index is the channel, 0 for left and 1 for right. The stage count sets the
        // slope: HIGH gives 24 dB per octave.
        lowOut = new double[slope.stages][2];
        highIn = new double[slope.stages][2];
        highOut = new double[slope.stages][2];
    }

    public void split(FrameState frame, BandSamples bands) {
        bands.bass.left = lowPass(frame.left, 0);
        bands.bass.right = lowPass(frame.right, 1);
        bands.treble.left = highPass(frame.left, 0);
        bands.treble.right = highPass(frame.right, 1);
        // Mid is taken as the remainder, so bass, mid and treble always sum back to the input
        // frame.
        bands.mid.left = frame.left - bands.bass.left - bands.treble.left;
        bands.mid.right = frame.right - bands.bass.right - bands.treble.right;
    }

    private double lowPass(double sample, int channel) {
        for (double[] out : lowOut) {
            out[channel] += lowCoefficient * (sample - out[channel]);
            // Stages run in series, each filtering the previous stage's output.
            sample = out[channel];
        }
        return sample;
    }

    private double highPass(double sample, int channel) {
        for (int stage = 0; stage < highOut.length; stage++) {
            // Unity gain at the Nyquist frequency.
            highOut[stage][channel] = highPole * highOut[stage][channel]
                    + (1.0 + highPole) / 2.0 * (sample - highIn[stage][channel]);
            highIn[stage][channel] = sample;
            sample = highOut[stage][channel];
        }
        return sample;
    }
}
