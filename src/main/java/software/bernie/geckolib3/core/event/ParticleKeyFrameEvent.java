package software.bernie.geckolib3.core.event;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.controller.AnimationController;

/**
 * A particle keyframe reached by a controller: the effect to start, the bone it starts at (the
 * locator, or null), the animatable, and the controller (whose bones give the locator's pose).
 */
public class ParticleKeyFrameEvent<T extends IAnimatable> {
    private final T entity;
    public final double animationTick;
    public final String effect;
    public final String locator;
    private final AnimationController<T> controller;

    public ParticleKeyFrameEvent(T entity, double animationTick, String effect, String locator, AnimationController<T> controller) {
        this.entity = entity;
        this.animationTick = animationTick;
        this.effect = effect;
        this.locator = locator;
        this.controller = controller;
    }

    public T getEntity() {
        return entity;
    }

    public AnimationController<T> getController() {
        return controller;
    }
}
