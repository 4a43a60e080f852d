package software.bernie.geckolib3.core;

/**
 * Running while a controller plays its animation; Stopped before one is set and after a
 * non-looping one ends.
 */
public enum AnimationState {
    Running, Stopped
}
