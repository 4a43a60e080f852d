package software.bernie.geckolib3.core.easing;

import java.util.List;

/**
 * Facade for easing evaluation.
 *
 * @deprecated Prefer {@link EasingType#buildTransformer(Double)} directly.
 */
@Deprecated
public class EasingManager {

    /**
     * Apply an easing function to a number
     *
     * @param number The number to apply the easing to
     * @param easingType The type of easing to apply (null returns the number unchanged)
     * @param easingArgs The optional arguments for the easing method (can be null); only the first is used
     * @return The eased value
     */
    public static double ease(double number, EasingType easingType, List<Double> easingArgs) {
        if (easingType == null) {
            return number;
        }

        // A null or empty list passes null to buildTransformer. Any arguments after the first are
        // ignored.
        Double firstArg = easingArgs != null && !easingArgs.isEmpty() ? easingArgs.get(0) : null;
        return easingType.buildTransformer(firstArg).applyAsDouble(number);
    }
}
