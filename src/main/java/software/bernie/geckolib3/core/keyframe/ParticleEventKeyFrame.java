package software.bernie.geckolib3.core.keyframe;

/**
 * A particle effect started when the animation reaches {@code startTick}. The locator is a bone
 * name, or null.
 */
public class ParticleEventKeyFrame {
    public final Double startTick;
    public final String effect;
    public final String locator;

    public ParticleEventKeyFrame(Double startTick, String effect, String locator) {
        this.startTick = startTick;
        this.effect = effect;
        this.locator = locator;
    }
}
