/*
 * Keeps (position, value) pairs sorted by position, inserting each new pair at its binary-search
 * slot; a pair with an equal position goes in front of the existing one.
 */
package math.curve;

import java.util.Arrays;

import androidx.constraintlayout.core.motion.utils.MonotonicCurveFit;

public class Spline {
    public int waveShape;
    public MonotonicCurveFit customWave;
    public float[] values = new float[0];
    public double[] positions = new double[0];
    public double[] integrals;

    public void addPoint(double pos, float value) {
        final int size = values.length +1;
        int i = Arrays.binarySearch(positions, pos);
        if (i < 0) {
            i = -i - 1;
        }
        positions = Arrays.copyOf(positions, size);
        values = Arrays.copyOf(values, size);
        // Each insert replaces integrals with a zeroed array of the new size, so callers must fill
        // it after the last point. For example, adding 0.5 to positions [0, 1] puts it at slot 1.
        integrals = new double[size];
        System.arraycopy(positions, i, positions, i + 1, positions.length - i - 1);
        System.arraycopy(values, i, values, i + 1, values.length - i - 1);
        positions[i] = pos;
        values[i] = value;
    }

    @Override
    public String toString() {
        String str = "";
        str += "pos =" + Arrays.toString(positions);
        str += " period=" + Arrays.toString(values);
        return str;
    }
}
