package software.bernie.geckolib3.core;

import software.bernie.geckolib3.core.processor.AnimationProcessor;

/**
 * A model whose bones an animation processor poses.
 */
public interface IAnimatableModel<T extends IAnimatable> {
    AnimationProcessor<T> getAnimationProcessor();
}
