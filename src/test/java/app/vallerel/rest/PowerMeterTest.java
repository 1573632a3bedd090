package app.vallerel.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galsavio.vallerel.Persistence.AudioPowerLevels;

import org.junit.jupiter.api.Test;

class PowerMeterTest {
    private static AudioPowerLevels measure(PowerMeter meter, double hz, double amplitude) {
        final FrameState frame = new FrameState();
        for (int i = 0; i < 44100; i++) {
            frame.left = amplitude * Math.sin(2.0 * Math.PI * hz * i / 44100.0);
            frame.right = frame.left;
            meter.process(frame);
        }
        return meter.getLevels();
    }

    @Test
    void theLoudBandGetsTheLowerLevel() {
        final AudioPowerLevels low = measure(new PowerMeter(0.0), 30.0, 32000.0);
        assertTrue(low.getBass() < low.getTreble(), low.getBass() + " " + low.getTreble());
        final AudioPowerLevels high = measure(new PowerMeter(0.0), 10000.0, 32000.0);
        assertTrue(high.getTreble() < high.getBass(), high.getTreble() + " " + high.getBass());
    }

    @Test
    void appliedLevelsStayUntilSoundChangesThem() {
        final PowerMeter meter = new PowerMeter(0.0);
        meter.applyLevels(new AudioPowerLevels(-3.0, 2.0, -5.0));
        assertLevels(-3.0, 0.0, -5.0, meter.getLevels());
        assertLevels(-3.0, 0.0, -5.0, measure(meter, 440.0, 0.0));
    }

    private static void assertLevels(double bass, double mid, double treble, AudioPowerLevels levels) {
        assertEquals(bass, levels.getBass());
        assertEquals(mid, levels.getMid());
        assertEquals(treble, levels.getTreble());
    }
}
