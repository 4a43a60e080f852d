/*
 * Holds one parsed animation that a controller plays by time, wrapping or stopping at its length.
 */
package software.bernie.geckolib3.core.builder;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib3.core.keyframe.BoneAnimation;
import software.bernie.geckolib3.core.keyframe.ParticleEventKeyFrame;

/**
 * One animation of an animation file. Times are in ticks.
 */
public class Animation {
    public String animationName;
    /**
     * In ticks; a looping animation wraps here and a non-looping one stops.
     */
    public Double animationLength;
    public boolean loop;
    public List<BoneAnimation> boneAnimations = new ArrayList<>();
    public List<ParticleEventKeyFrame> particleKeyFrames = new ArrayList<>();
}
