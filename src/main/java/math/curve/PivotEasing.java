/*
 * Easing made of two rational pieces that meet at (pivot, pivot) and run from (0, 0) to (1, 1),
 * with sharpness bending each piece; getDiff returns the derivative of get.
 */
package math.curve;

import androidx.constraintlayout.core.motion.utils.Easing;

public class PivotEasing extends Easing {
    public double pivot;
    public double sharpness;
    private String str;

    @Override
    public String toString() {
        return str;
    }

    @Override
    public double get(double pos) {
        return (pos < pivot)
                ? pivot*pos/(pos + sharpness*(pivot - pos))
                : 1 + (1-pivot)*(pos - 1)/(1 - pos - sharpness*(pivot - pos));
    }

    @Override
    public double getDiff(double x) {
        if (x < pivot) {
            double n = sharpness*(pivot - x) + x;
            return sharpness*pivot*pivot/(n*n);
        } else {
            double d = (pivot - x) * -sharpness - x + 1;
            return sharpness*(pivot - 1)*(pivot - 1)/(d*d);
        }
    }

    public PivotEasing(String configString) {
        str = configString;
        int start = configString.indexOf('(');
        int comma = configString.indexOf(',', start);
        sharpness = Double.parseDouble(configString.substring(start + 1, comma).trim());
        start = comma + 1;
        // The pivot is read up to the next comma, so a third entry must follow it, as in "(2, 0.4,
        // 0)", which gives sharpness 2 and pivot 0.4.
        pivot = Double.parseDouble(configString.substring(start, configString.indexOf(',', start)).trim());
    }
}
