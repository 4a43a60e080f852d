/*
 * Checks MathUtil.lerpValues on AnimationPoints built from a current tick, an end tick, and start
 * and end values. The keyframe's easing is EaseInBack with overshoot 0, so its curve is x cubed.
 * Each case shows which curve wins: the easing passed in, a custom function, or the keyframe's
 * own.
 */
package software.bernie.geckolib3.core.util;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import software.bernie.geckolib3.core.easing.EasingType;
import software.bernie.geckolib3.core.keyframe.AnimationPoint;
import software.bernie.geckolib3.core.keyframe.KeyFrame;
import software.bernie.shadowed.eliotlash.mclib.math.IValue;

public class MathUtilTest {
    /** Back easing with overshoot 0 is x^3. */
    private final KeyFrame<IValue> back = new KeyFrame<>(10.0, null, null, EasingType.EaseInBack,
            Collections.<IValue>singletonList(() -> 0.0));

    /**
     * Uses the shared keyframe and passes no custom function, so only the easing argument and the
     * keyframe decide the curve.
     */
    private float at(double tick, double end, double from, double to, EasingType easing) {
        return MathUtil.lerpValues(new AnimationPoint(back, tick, end, from, to), easing, null);
    }

    @Test
    public void lerpValuesEasesWithinAndHoldsTheEnd() {
        // With no easing passed, the keyframe's curve applies: (5 / 10)^3 * 10 = 1.25. With LINEAR
        // passed explicitly, the same point gives 5.
        assertEquals(1.25, at(5, 10, 0, 10, null), 1e-6);
        assertEquals(5, at(5, 10, 0, 10, EasingType.LINEAR), 1e-6);
        // a custom method is the curve, before the keyframe's own easing
        assertEquals(2.5, MathUtil.lerpValues(new AnimationPoint(back, 5.0, 10.0, 0.0, 10.0), null, x -> x * x), 1e-6);
        // At the end tick, and past it at 12, the result is exactly the end value 10. A
        // zero-length point returns its end value 7.
        assertEquals(10, at(10, 10, 0, 10, null), 0);
        assertEquals(10, at(12, 10, 0, 10, null), 0);
        assertEquals(7, at(0, 0, 5, 7, null), 0);
    }
}
