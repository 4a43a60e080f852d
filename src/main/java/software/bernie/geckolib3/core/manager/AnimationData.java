package software.bernie.geckolib3.core.manager;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib3.core.controller.AnimationController;

/**
 * An animatable's animation state: its clock in ticks (advanced by AnimationTickManager once the
 * data is processed) and its controllers by name, run in the order they were added.
 */
public class AnimationData {
    public double tick;
    public boolean shouldPlayWhilePaused;
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    /** A controller of the same name is replaced. */
    public void addAnimationController(AnimationController<?> controller) {
        controllers.put(controller.getName(), controller);
    }

    public Map<String, AnimationController<?>> getAnimationControllers() {
        return controllers;
    }
}
