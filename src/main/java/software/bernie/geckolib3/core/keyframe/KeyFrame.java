package software.bernie.geckolib3.core.keyframe;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib3.core.easing.EasingType;
import software.bernie.shadowed.eliotlash.mclib.math.IValue;

/**
 * One stretch of a channel: it goes from {@code startValue} to {@code endValue} over {@code length}
 * ticks along {@code easingType}.
 */
public class KeyFrame<T> {
    public Double length;
    public T startValue;
    public T endValue;
    public EasingType easingType = EasingType.LINEAR;
    public List<IValue> easingArgs = new ArrayList<>();

    public KeyFrame(Double length, T startValue, T endValue) {
        this.length = length;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public KeyFrame(Double length, T startValue, T endValue, EasingType easingType, List<IValue> easingArgs) {
        this(length, startValue, endValue);
        this.easingType = easingType;
        this.easingArgs = easingArgs;
    }
}
