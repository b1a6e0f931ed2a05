/*
 * Checks that curves and easings are continuous at key positions, and that keys are sorted by
 * build. Each test builds its object directly and compares values just before and at a key.
 */
package math.curve;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CurveTest {
    @Test
    public void aWaveAtAKeyPositionGoesOnFromJustBeforeIt() {
        Curve curve = new Curve() {
        };
        // With all three points identical, any jump between 0.2499 and 0.25 would come from the
        // key at 25, not from the point values.
        curve.type = 2;
        curve.points.add(new Curve.CurvePoint(0, 1f, 0f, 0f, 1f));
        curve.points.add(new Curve.CurvePoint(25, 1f, 0f, 0f, 1f));
        curve.points.add(new Curve.CurvePoint(100, 1f, 0f, 0f, 1f));
        curve.build(0f);
        assertEquals(curve.getValue(0.2499f), curve.getValue(0.25f), 0.01);
    }

    @Test
    public void thePivotEasingGoesOnAtThePivotAndEndsAtOne() {
        PivotEasing easing = new PivotEasing("(2, 0.5, 0)");
        assertEquals(easing.get(0.4999), easing.get(0.5), 0.001);
        assertEquals(1, easing.get(1), 0);
    }

    @Test
    public void twentyKeysWithTheSmallestAddedLastAreSorted() {
        KeyframeCurve keys = new KeyframeCurve() {
        };
        for (int i = 1; i < 20; i++) {
            keys.addKey(i * 5, i);
        }
        // Adding the key at 0 after the nineteen others means the expected 10 only holds if build
        // sorts the keys.
        keys.addKey(0, 0);
        keys.build(0);
        assertEquals(10, keys.spline.getPos(0.5, 0), 0.001);
    }
}
