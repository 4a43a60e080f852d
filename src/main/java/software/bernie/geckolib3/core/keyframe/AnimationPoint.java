package software.bernie.geckolib3.core.keyframe;

/**
 * A sampled channel: the keyframe a tick falls in (null when there is none), the tick within it,
 * its length, and its start and end values.
 */
public class AnimationPoint {
    public final KeyFrame<?> keyframe;
    public final Double currentTick;
    public final Double animationEndTick;
    public final Double animationStartValue;
    public final Double animationEndValue;

    public AnimationPoint(KeyFrame<?> keyframe, Double currentTick, Double animationEndTick, Double animationStartValue, Double animationEndValue) {
        this.keyframe = keyframe;
        this.currentTick = currentTick;
        this.animationEndTick = animationEndTick;
        this.animationStartValue = animationStartValue;
        this.animationEndValue = animationEndValue;
    }
}
