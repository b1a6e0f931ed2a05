/*
 * Collects (time, value) keys in growable parallel arrays and turns them into a CurveFit of the
 * requested type. build sorts the keys by time in place, keeps one value per distinct time, and
 * scales times by 0.01 before fitting. build has to run again after further addKey calls.
 */
package math.curve;

import java.text.DecimalFormat;
import java.util.Arrays;

import androidx.constraintlayout.core.motion.utils.CurveFit;

public abstract class KeyframeCurve {
    public String label;
    public int[] keyTimes = new int[10];
    public float[] keyValues = new float[10];
    public int count;

    public void build(int type) {
        int n = count;
        // With no keys, spline keeps its previous value, which is null at first.
        if (n == 0) {
            return;
        }

        int data;
        int[] _keyTime = keyTimes;
        float[] _keyValues = keyValues ;
        int low = 0;
        int hi = n - 1;
        // Sort the keys in time order with an iterative quicksort
        {
            // Quicksort with an explicit stack of (high, low) pairs: t is the low bound and b the
            // high one, which is also the pivot slot. Keys and values are swapped together, so
            // each value stays with its time.
            int[] stack = new int[_keyTime.length * 2 + 10];
            int count = 0;
            stack[count++] = hi;
            stack[count++] = low;
            while (count > 0) {
                int t = stack[--count];
                int b = stack[--count];

                if (t < b) {
                    int pivot = b;
                    int pivotValue = _keyTime[pivot];
                    int i = t;
                    for (int j = t; j < b; j++) {
                        if (_keyTime[j] <= pivotValue) {
                            data = _keyTime[i];
                            _keyTime[i] = _keyTime[j];
                            _keyTime[j] = data;
                            float dataf = _keyValues[i];
                            _keyValues[i] = _keyValues[j];
                            _keyValues[j] = dataf;
                            i++;
                        }
                    }
                    data = _keyTime[i];
                    _keyTime[i] = _keyTime[b];
                    _keyTime[b] = data;
                    float dataf = _keyValues[i];
                    _keyValues[i] = _keyValues[b];
                    _keyValues[b] = dataf;

                    stack[count++] = i - 1;
                    stack[count++] = t;
                    stack[count++] = b;
                    stack[count++] = i + 1;
                }
            }
        }
        // Remove duplicates
        int len = 1;
        // count here is the field again, because the block's local has gone out of scope.
        for (int i = 1; i < count; i++) {
            if (_keyTime[i - 1] != _keyTime[i]) {
                len++;
            }
        }
        double[] times = new double[len];
        double[][] vals = new double[len][1];
        int k = 0;
        // The first key of each run of equal times is kept. The sort is not stable, so which of
        // several values added for one time survives is not tied to insertion order. Times [30,
        // 10, 30] give fit times [0.1, 0.3].
        for (int i = 0; i < count; i++) {
            if (!(i > 0 && (_keyTime[i] == _keyTime[i - 1]))) {
                times[k] = _keyTime[i] * 0.01;
                vals[k][0] = _keyValues[i];
                k++;
            }
        }
        spline = CurveFit.get(type, times, vals);
    }
    public CurveFit spline;

    public void addKey(int time, float value) {
        // Capacity doubles when full, so the 11th key grows both arrays from 10 to 20.
        if (keyTimes.length < count + 1) {
            keyTimes = Arrays.copyOf(keyTimes, keyTimes.length*2);
            keyValues = Arrays.copyOf(keyValues, keyValues.length*2);
        }
        keyTimes[count] = time;
        keyValues[count] = value;
        count++;
    }

    @Override
    public String toString() {
        String str = label;
        DecimalFormat df = new DecimalFormat("##.##");
        for(int i=0; i < count; ++i) {
            int time = keyTimes[i];
            float val = keyValues[i];
            str += "["+time+" , "+df.format(val)+"] ";
        }
        return str;
    }
}
