package app.vallerel.rest;

/**
 * The mean of the values added since it was last set; the value set until one is added.
 */
public final class Accumulator {
    private double value = 0.0;
    private double sum = 0.0;
    private long count = 0;

    public void add(double sample) {
        sum += sample;
        count++;
    }

    public double getValue() {
        // With no sample since the last setValue, count is 0 and the set value is returned, so
        // there is never a 0/0.
        return count == 0 ? value : sum / count;
    }

    public void setValue(double value) {
        this.value = value;
        sum = 0.0;
        count = 0;
    }
}
