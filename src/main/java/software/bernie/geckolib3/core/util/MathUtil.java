package software.bernie.geckolib3.core.util;

import java.util.function.Function;

import software.bernie.geckolib3.core.easing.EasingType;
import software.bernie.geckolib3.core.keyframe.AnimationPoint;

public class MathUtil {
    /**
     * Gets a value between a start and end point, based on the given percentage of time passed
     * using the provided EasingType and optional arguments
     *
     * @param animationPoint  The AnimationPoint between which to interpolate
     * @param easingType      The EasingType enum value specifying the easing function to use (or null for the keyframe's, then linear)
     * @param customEasingMethod The custom easing method to use (or null to not)
     * @return The interpolated value
     */
    public static float lerpValues(AnimationPoint animationPoint, EasingType easingType, Function<Double, Double> customEasingMethod) {
        // At or past the end tick the exact end value is returned, so an easing curve never
        // overshoots the final keyframe.
        if (animationPoint.currentTick >= animationPoint.animationEndTick) {
            return animationPoint.animationEndValue.floatValue();
        }

        // start->end with a 0-length window is a constant-hold: the value can't change, so don't run an
        // easing on a degenerate 0/0 delta.
        if ((animationPoint.currentTick == 0) && (animationPoint.animationEndTick == 0)) {
            return animationPoint.animationEndValue.floatValue();
        }

        EasingType effectiveEasingType = easingType;

        // Easing precedence is the explicit argument, then the keyframe's own type, then LINEAR.
        if (effectiveEasingType == null && animationPoint.keyframe != null) {
            effectiveEasingType = animationPoint.keyframe.easingType;
        }

        if (effectiveEasingType == null) {
            effectiveEasingType = EasingType.LINEAR;
        }

        double delta;

        // Reached only when the current tick is below a non-positive end tick. The start value is
        // then eased with delta 0.
        if (animationPoint.animationEndTick <= 0) {
            delta = 0;
        } else {
            delta = animationPoint.currentTick / animationPoint.animationEndTick;
            // The clamp also covers a negative current tick, which would otherwise extrapolate
            // before the start value.
            delta = Math.max(0, Math.min(1, delta)); // clamp to [0, 1]
        }
        if (customEasingMethod != null) {
            return lerpValues(customEasingMethod.apply(delta), animationPoint.animationStartValue, animationPoint.animationEndValue);
        }

        // The first easing argument is passed separately; the full argument list is passed along as well.
        Double easingVariable = null;
        if (animationPoint.keyframe != null && animationPoint.keyframe.easingArgs != null && !animationPoint.keyframe.easingArgs.isEmpty()) {
            // Only the first easing argument is evaluated here. The whole list still goes to
            // apply().
            easingVariable = animationPoint.keyframe.easingArgs.get(0).get();
        }
        double result = effectiveEasingType.apply(animationPoint.animationStartValue, animationPoint.animationEndValue, delta, easingVariable, animationPoint.keyframe == null ? null : animationPoint.keyframe.easingArgs);
        return (float) result;
    }

    /**
     * Gets a value between a start and end point, based on the given percentage of time passed
     *
     * @param percentCompleted The double between 0 and 1, representing the percentage of time passed
     * @param startValue       The start point
     * @param endValue         The endpoint
     * @return The lerped value
     */
    public static float lerpValues(double percentCompleted, double startValue, double endValue) {
        return (float) lerp(percentCompleted, startValue, endValue);
    }

    /**
     * pct is not clamped. Values outside [0, 1] extrapolate, e.g. lerp(1.5, 0, 10) = 15, while
     * lerp(0.25, 10, 30) = 15.
     */
    public static double lerp(double pct, double start, double end) {
        return start + pct * (end - start);
    }
}
