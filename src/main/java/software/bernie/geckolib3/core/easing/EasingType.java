package software.bernie.geckolib3.core.easing;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

import software.bernie.geckolib3.core.util.MathUtil;
import software.bernie.shadowed.eliotlash.mclib.math.IValue;

/**
 * The easing curves an animation file may name. Every curve maps [0, 1] onto a curve that starts at
 * 0 and ends at 1. Each family has one "in" curve; "out" is it mirrored (1 - in(1 - x)) and
 * "in-out" runs it on the first half and the out curve on the second.
 */
public enum EasingType {
    LINEAR, STEP,
    EaseInSine, EaseOutSine, EaseInOutSine,
    EaseInQuad, EaseOutQuad, EaseInOutQuad,
    EaseInCubic, EaseOutCubic, EaseInOutCubic,
    EaseInQuart, EaseOutQuart, EaseInOutQuart,
    EaseInQuint, EaseOutQuint, EaseInOutQuint,
    EaseInExpo, EaseOutExpo, EaseInOutExpo,
    EaseInCirc, EaseOutCirc, EaseInOutCirc,
    EaseInBack, EaseOutBack, EaseInOutBack,
    EaseInElastic, EaseOutElastic, EaseInOutElastic,
    EaseInBounce, EaseOutBounce, EaseInOutBounce;

    /**
     * The type of a file's easing name ("linear", "step", "easeInOutSine"...), case-insensitive.
     * A missing or unknown name is LINEAR.
     */
    public static EasingType fromJson(String name) {
        for (EasingType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return LINEAR;
    }

    /**
     * The curve on [0, 1]. The argument (null for the default) tunes: STEP the number of steps
     * (default 1: the start value is held until the end), back the overshoot (default 1.70158),
     * elastic the bounciness (default 1), bounce the height of the rebounds (default 1).
     */
    public DoubleUnaryOperator buildTransformer(Double arg) {
        if (this == LINEAR) {
            return x -> x;
        }
        if (this == STEP) {
            double steps = arg == null ? 1 : arg;
            return x -> Math.floor(x * steps) / steps;
        }
        // The constant's name is mode + family, e.g. EaseInOut + Sine.
        String name = name();
        if (name.startsWith("EaseInOut")) {
            DoubleUnaryOperator in = in(name.substring(9), arg);
            return x -> x < 0.5 ? in.applyAsDouble(2 * x) / 2 : 1 - in.applyAsDouble(2 - 2 * x) / 2;
        }
        if (name.startsWith("EaseIn")) {
            return in(name.substring(6), arg);
        }
        DoubleUnaryOperator in = in(name.substring(7), arg);
        return x -> 1 - in.applyAsDouble(1 - x);
    }

    /**
     * Goes from start to end by the curve at delta. Only the first argument tunes the curve; the
     * list is the keyframe's whole argument list.
     */
    public double apply(double start, double end, double delta, Double firstArg, List<IValue> args) {
        return MathUtil.lerp(buildTransformer(firstArg).applyAsDouble(delta), start, end);
    }

    private static DoubleUnaryOperator in(String family, Double arg) {
        switch (family) {
            case "Sine":
                return x -> 1 - Math.cos(x * Math.PI / 2);
            case "Quad":
                return x -> x * x;
            case "Cubic":
                return x -> x * x * x;
            case "Quart":
                return x -> x * x * x * x;
            case "Quint":
                return x -> x * x * x * x * x;
            case "Expo":
                // 2^(10x - 10) is 1/1024 at 0; the curve starts at 0 exactly.
                return x -> x == 0 ? 0 : Math.pow(2, 10 * x - 10);
            case "Circ":
                return x -> 1 - Math.sqrt(1 - x * x);
            case "Back": {
                double s = arg == null ? 1.70158 : arg;
                return x -> x * x * ((s + 1) * x - s);
            }
            case "Elastic": {
                double p = (arg == null ? 1 : arg) * Math.PI;
                return x -> Math.pow(Math.sin(x * Math.PI / 2), 3) * Math.cos((1 - x) * p);
            }
            default: {
                double h = arg == null ? 1 : arg;
                return x -> 1 - bounceOut(1 - x, h);
            }
        }
    }

    /**
     * A fall to 1 then three rebounds, each a quarter of the one before; h scales the rebounds.
     */
    private static double bounceOut(double x, double h) {
        double n = 7.5625;
        if (x < 1 / 2.75) {
            return n * x * x;
        }
        double dip;
        if (x < 2 / 2.75) {
            x -= 1.5 / 2.75;
            dip = 0.25 - n * x * x;
        } else if (x < 2.5 / 2.75) {
            x -= 2.25 / 2.75;
            dip = 0.0625 - n * x * x;
        } else {
            x -= 2.625 / 2.75;
            dip = 0.015625 - n * x * x;
        }
        return 1 - h * dip;
    }
}
