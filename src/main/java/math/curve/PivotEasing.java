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

    /**
     * Reads "(sharpness, pivot, ...". A comma must follow pivot, or substring throws.
     */
    public PivotEasing(String configString) {
        str = configString;
        int i1 = configString.indexOf('(');
        int i2;
        i2 = configString.indexOf(',', i1);
        sharpness = Double.parseDouble(configString.substring(i1 + 1, i2).trim());
        i1 = i2 + 1;
        pivot = Double.parseDouble(configString.substring(i1, configString.indexOf(',', i1)).trim());
    }
}
