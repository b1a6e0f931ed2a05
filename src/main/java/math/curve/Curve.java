/*
 * Evaluates a periodic wave over t in [0, 1] whose frequency, offset, phase and amplitude vary
 * along t. build sorts the control points by position and turns their sampleTime values into a
 * piecewise-linear frequency curve in a Spline. It then rescales that curve, precomputes its
 * running integral, and fits offset, phase and amplitude against position. getValue integrates
 * frequency up to t, adds the fitted phase, feeds the result to the chosen wave shape, then scales
 * and shifts it. build must run with at least one point before getValue.
 */
package math.curve;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import androidx.constraintlayout.core.motion.utils.CurveFit;
import androidx.constraintlayout.core.motion.utils.MonotonicCurveFit;

public abstract class Curve
{
    /**
     * Wave shape read by getValue, from 0 to 7; any other value is treated as 0, a sine.
     */
    public int type = 0;
    /**
     * When non-null, this is parsed into the custom wave used by shape 7.
     */
    public String formula = null;
    public int flags = 0;

    public static class CurveData {
        public CurveFit solver;
        public Spline curve;
        public double[] times;
        public float[] amplitudes;
        public float[] offsets;
        public float[] phases;
        public float[] values;
        public double[] output;

        /**
         * Parses the numbers between '(' and ')' as equally spaced samples over [0, 1] and fits a
         * monotonic curve to them, extended past both ends. The per-point arrays get count slots
         * for build to fill.
         */
        public CurveData(int type, String formula, int total, int count) {
            Spline wave = new Spline();
            curve = wave;
            wave.waveShape = type;
            if (formula != null) {
                double[] tmp = new double[formula.length() / 2];
                int i0 = formula.indexOf('(') + 1;
                int i1 = formula.indexOf(',', i0);
                int i2 = 0;
                while (i1 != -1) {
                    String substring = formula.substring(i0, i1).trim();
                    tmp[i2++] = Double.parseDouble(substring);
                    i0 = i1 + 1;
                    i1 = formula.indexOf(',', i0);
                }
                i1 = formula.indexOf(')', i0);
                String substring = formula.substring(i0, i1).trim();
                tmp[i2++] = Double.parseDouble(substring);
                double[] points = Arrays.copyOf(tmp, i2);
                // Besides the n samples, n-1 extra points go before time 0 and n-1 after time 1,
                // which gives 3n-2. With "(0, 1)" the points are [0, 1] and dx is 1, and the loop
                // fills times [-1, 0, 1, 2] with values [-1, 0, 1, 2].
                int points_length = 3 * points.length - 2;
                double dx = 1.0D / (points.length - 1);

                double[][] arr = new double[points_length][1];
                double[] times = new double[points_length];
                for (i1 = 0; i1 < points.length; i1++) {
                    double base = points[i1];
                    arr[i1 + points.length - 1][0] = base;
                    times[i1 + points.length - 1] = i1 * dx;
                    if (i1 > 0) {
                        arr[i1 + (points.length - 1) * 2][0] = base + 1D;
                        times[i1 + (points.length - 1) * 2] = (i1 * dx) + 1D;
                        arr[i1 - 1][0] = base - 1D - dx;
                        times[i1 - 1] = (i1 * dx) + (-1D) - dx;
                    }
                }
                wave.customWave = new MonotonicCurveFit(times, arr);
            }
            this.values = new float[count];
            this.times = new double[count];
            this.amplitudes = new float[count];
            this.offsets = new float[count];
            this.phases = new float[count];
        }
    }

    public CurveData spline;
    public ArrayList<CurvePoint> points = new ArrayList<>();
    public static class CurvePoint {
        public CurvePoint(int position, float sampleTime, float offset, float phase, float value) {
            this.position = position;
            this.value = value;
            this.offset = offset;
            this.sampleTime = sampleTime;
            this.phase = phase;
        }

        public int position;
        public float sampleTime;
        public float value;
        public float offset;
        public float phase;
    }

    public void build(float samplePeriod) {
        int count = points.size();
        // With no points, build returns early and leaves spline as it was, which is null on a
        // fresh curve.
        if (count == 0) {
          return;
        }
        Collections.sort(points, new Comparator<CurvePoint>() {
            @Override
            public int compare(CurvePoint o1, CurvePoint o2) {
                return Integer.compare(o1.position, o2.position);
            }
        });

        double[] times = new double[count];
        double[][] values = new double[count][3];
        spline = new CurveData(type, formula, flags, count);
        int i = 0;
        for (CurvePoint point : points) {
            float ampl = point.sampleTime;
            times[i] = ampl * 0.01;
            values[i][0] = point.value;
            values[i][1] = point.offset;
            values[i][2] = point.phase;
            // Positions are in hundredths, so position 50 becomes time 0.5.
            spline.times[i] = point.position / 100.0;
            spline.amplitudes[i] = ampl;
            spline.offsets[i] = point.offset;
            spline.phases[i] = point.phase;
            spline.values[i] = point.value;
            i++;
        }
        CurveData curve = spline;
        int steps = curve.times.length;
        double[][] s_values = new double[steps][3];
        curve.output = new double[curve.values.length +2];
        // Pads the frequency curve so it starts at 0 and ends at 1, using the first and last
        // sampleTime. For example, positions 20 and 80 give spline positions 0, 0.2, 0.8 and 1.
        // This keeps every t in [0, 1] inside the table that getValue searches.
        if (curve.times[0] > 0.0f)
            curve.curve.addPoint(0.0, curve.amplitudes[0]);
        int j = curve.times.length-1;
        if (curve.times[j] < 1.0)
            curve.curve.addPoint(1.0, curve.amplitudes[j]);
        for (int k = 0; k < s_values.length; ++k) {
            s_values[k][0] = curve.offsets[k];
            s_values[k][1] = curve.phases[k];
            s_values[k][2] = curve.values[k];
            curve.curve.addPoint(curve.times[k], curve.amplitudes[k]);
        }
//------------------------------------------------------------------------------------------------
//      Normalize waveform
        double total = 0.0;
        for (int n = 0; n < curve.curve.values.length; ++n) {
            total += curve.curve.values[n];
        }
// integrate waveform data
        double integral = 0.0;
        for (int n = 1; n < curve.curve.values.length; ++n) {
            Spline wave = curve.curve;
            integral += ((wave.values[n] + wave.values[n-1])*0.5f*(wave.positions[n] - wave.positions[n-1]));
        }
// scale waveform so that its integral equals the sum of its values
        double factor = total/integral;
        // Example: values [2, 2] at positions [0, 1] sum to 4 and have a trapezoid area of 2, so
        // factor is 2 and the values become [4, 4]. An all-zero curve gives 0/0, which makes every
        // value NaN.
        for (int n = 0; n < curve.curve.values.length; ++n) {
            curve.curve.values[n] *= factor;
        }
//------------------------------------------------------------------------------------------------
//      Compute cumulative integral lookup table
        curve.curve.integrals[0] = 0.0f;
        // integrals[n] is the trapezoid area from the first position to positions[n]; for [4, 4]
        // over [0, 1] the table is [0, 4]. The array is sized by the last addPoint, so it must be
        // filled after all points are added.
        for (int n = 1; n < curve.curve.values.length; ++n) {
            Spline wave = curve.curve;
            curve.curve.integrals[n] =
                    curve.curve.integrals[n-1]
                            + (wave.values[n-1] + wave.values[n])*0.5f*(wave.positions[n] - wave.positions[n-1]);
        }
//------------------------------------------------------------------------------------------------
        curve.solver = (curve.times.length > 1) ?
                CurveFit.get(0, curve.times, s_values) : null;

        CurveFit.get(0, times, values);
    }

    public void notifyChanged(Object observer) {
    }

    public String label;
    /**
     * t is clamped to [0, 1]. Offset, phase and amplitude come from the fitted solver, or straight
     * from the single point when there is only one.
     */
    public float getValue(float t) {
        CurveData curve = spline;
        if(curve.solver != null) {
            curve.solver.getPos(t, curve.output);
        } else {
            curve.output[0] = curve.offsets[0];
            curve.output[1] = curve.phases[0];
            curve.output[2] = curve.values[0];
        }
        double offset = curve.output[0];
        double phase = curve.output[1];
        Spline wave = curve.curve;
        double normalized = (t < 0.0f) ? 0.0f : ((t > 1 ? 1 : t));
        int index = Arrays.binarySearch(wave.positions, normalized);
        double x = 0;
        double ss;
        // An exact hit takes the table entry, and a hit on the first position leaves x at 0, which
        // is its integral anyway. Otherwise the insertion point becomes the segment end, and the
        // area of the linear piece from its start p0 to t is added: intercept*(t - p0) +
        // slope*(t^2 - p0^2)/2.
        if (index > 0) {
            x = wave.integrals[index];
        } else if (index != 0) {
            index = -index - 1;
            double d1 = (wave.values[index] - (wave.values[index - 1])) / (wave.positions[index] - (wave.positions[index - 1]));
            double intercept = wave.values[index - 1] - wave.positions[index - 1] * d1;
            ss = (normalized - (wave.positions[index - 1])) * intercept + wave.integrals[index - 1];
            x = (normalized * normalized - (wave.positions[index - 1]) * (wave.positions[index - 1])) * d1 / 2.0 + ss;
        }
        phase = phase + x;
        // Shapes: 0 sine, 1 square, 2 triangle, 3 rising and 4 falling sawtooth, 5 cosine, 6 one
        // minus a squared triangle, 7 the formula wave read at the fractional phase. Case 2 gives
        // 0 at phase 0 and 1 at phase 0.25. Case 5 adds the fitted phase a second time.
        switch (wave.waveShape) {
            default:
            case 0:
                ss = Math.sin(phase * Math.PI * 2);
                break;
            case 1:
                ss = Math.signum(0.5f - (phase % 1));
                break;
            case 2:
                ss = 1 - Math.abs(((4 * phase) + 1) % 4 - 2);
                break;
            case 3:
                ss = (((2 * phase) + 1) % 2) - 1;
                break;
            case 4:
                ss = 1 - ((2 * phase) + 1) % 2;
                break;
            case 5:
                ss = Math.cos((curve.output[1] + phase) * Math.PI * 2);
                break;
            case 6:
                double x0 = 1 - Math.abs(4 * phase % 4 - 2);
                ss = 1 - x0 * x0;
                break;
            case 7:
                ss = wave.customWave.getPos(phase % 1, 0);
        }
        // The fitted amplitude scales the wave and the fitted offset shifts it.
        return ((float) (ss * curve.output[2] + offset));
    }

    @Override
    public String toString() {
        String str = label;
        DecimalFormat df = new DecimalFormat("##.##");
        for (CurvePoint point :points) {
            str += "["+point.position+" , "+df.format(point.value)+"] ";
        }
        return str;
    }
}
