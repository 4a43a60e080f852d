package software.bernie.geckolib3.core.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import software.bernie.geckolib3.core.AnimationState;
import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.IAnimatableModel;
import software.bernie.geckolib3.core.builder.Animation;
import software.bernie.geckolib3.core.event.ParticleKeyFrameEvent;
import software.bernie.geckolib3.core.keyframe.AnimationPoint;
import software.bernie.geckolib3.core.keyframe.BoneAnimation;
import software.bernie.geckolib3.core.keyframe.KeyFrame;
import software.bernie.geckolib3.core.keyframe.ParticleEventKeyFrame;
import software.bernie.geckolib3.core.keyframe.VectorKeyFrameList;
import software.bernie.geckolib3.core.processor.IBone;
import software.bernie.geckolib3.core.util.Axis;
import software.bernie.geckolib3.core.util.MathUtil;
import software.bernie.shadowed.eliotlash.mclib.math.IValue;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

/**
 * Plays one animation at a time on an animatable's bones. The animation's clock starts at the tick
 * of the first process call after it is set.
 */
public class AnimationController<T extends IAnimatable> {
    /**
     * Ways to find the model of an animatable; each returns null for animatables it does not know.
     */
    public static final List<ModelFetcher<?>> modelFetchers = new ArrayList<>();

    private final T animatable;
    private final String name;
    private final List<IParticleListener<T>> particleListeners = new ArrayList<>();
    private List<IBone> bones = Collections.emptyList();
    private Animation currentAnimation;
    private AnimationState animationState = AnimationState.Stopped;
    /** Null until the first process call after setAnimation. */
    private Double startTick;
    private long loopCount;
    /** The particle keyframes already fired in the current loop. */
    private final Set<ParticleEventKeyFrame> firedParticles = Collections.newSetFromMap(new IdentityHashMap<>());

    public AnimationController(T animatable, String name) {
        this.animatable = animatable;
        this.name = name;
    }

    /**
     * Plays the animation from its start at the next process call; null stops the controller.
     */
    public void setAnimation(Animation animation) {
        currentAnimation = animation;
        animationState = animation == null ? AnimationState.Stopped : AnimationState.Running;
        startTick = null;
        loopCount = 0;
        firedParticles.clear();
    }

    public Animation getCurrentAnimation() {
        return currentAnimation;
    }

    public AnimationState getAnimationState() {
        return animationState;
    }

    public String getName() {
        return name;
    }

    public void registerParticleListener(IParticleListener<T> listener) {
        particleListeners.add(listener);
    }

    /**
     * The bone of that name among those last given to process, or null.
     */
    public IBone getBoneByName(String boneName) {
        for (IBone bone : bones) {
            if (bone.getName().equals(boneName)) {
                return bone;
            }
        }
        return null;
    }

    /**
     * Poses the bones at the animation's time: position and rotation values are added to the
     * bones' current pose, scale values multiply it (the processor resets the bones to their rest
     * pose first). Particle keyframes reached since the last call are fired after posing, so a
     * listener sees the posed bones. A looping animation wraps (keyframes of the ending loop not
     * fired yet fire first); a non-looping one is posed at its end and stops. A stopped
     * controller poses nothing.
     */
    public void process(double tick, List<IBone> bones, MolangParser parser) {
        this.bones = bones;
        if (animationState != AnimationState.Running) {
            return;
        }
        if (startTick == null) {
            startTick = tick;
        }
        Animation animation = currentAnimation;
        double length = animation.animationLength;
        double time = tick - startTick;
        if (animation.loop) {
            // A looping animation of length 0 holds its first pose.
            long loop = length > 0 ? (long) Math.floor(time / length) : 0;
            if (loop != loopCount) {
                fireParticles(length);
                firedParticles.clear();
                loopCount = loop;
            }
            time = length > 0 ? time - loop * length : 0;
        } else if (time >= length) {
            time = length;
            animationState = AnimationState.Stopped;
        }

        parser.setValue("query.anim_time", time / 20);
        for (BoneAnimation boneAnimation : animation.boneAnimations) {
            IBone bone = getBoneByName(boneAnimation.boneName);
            if (bone == null) {
                continue;
            }
            VectorKeyFrameList<KeyFrame<IValue>> rotation = boneAnimation.rotationKeyFrames;
            if (!rotation.xKeyFrames.isEmpty()) {
                bone.setRotationX(bone.getRotationX() + value(rotation.xKeyFrames, time, true, Axis.X));
                bone.setRotationY(bone.getRotationY() + value(rotation.yKeyFrames, time, true, Axis.Y));
                bone.setRotationZ(bone.getRotationZ() + value(rotation.zKeyFrames, time, true, Axis.Z));
            }
            VectorKeyFrameList<KeyFrame<IValue>> position = boneAnimation.positionKeyFrames;
            if (!position.xKeyFrames.isEmpty()) {
                bone.setPositionX(bone.getPositionX() + value(position.xKeyFrames, time, false, Axis.X));
                bone.setPositionY(bone.getPositionY() + value(position.yKeyFrames, time, false, Axis.Y));
                bone.setPositionZ(bone.getPositionZ() + value(position.zKeyFrames, time, false, Axis.Z));
            }
            VectorKeyFrameList<KeyFrame<IValue>> scale = boneAnimation.scaleKeyFrames;
            if (!scale.xKeyFrames.isEmpty()) {
                bone.setScaleX(bone.getScaleX() * value(scale.xKeyFrames, time, false, Axis.X));
                bone.setScaleY(bone.getScaleY() * value(scale.yKeyFrames, time, false, Axis.Y));
                bone.setScaleZ(bone.getScaleZ() * value(scale.zKeyFrames, time, false, Axis.Z));
            }
        }
        fireParticles(time);
    }

    private static float value(List<KeyFrame<IValue>> frames, double tick, boolean isRotation, Axis axis) {
        return MathUtil.lerpValues(getAnimationPointAtTick(frames, tick, isRotation, axis), null, null);
    }

    /** Fires each particle keyframe at or before the time that has not fired in this loop. */
    private void fireParticles(double time) {
        for (ParticleEventKeyFrame keyFrame : currentAnimation.particleKeyFrames) {
            if (keyFrame.startTick <= time && firedParticles.add(keyFrame)) {
                ParticleKeyFrameEvent<T> event = new ParticleKeyFrameEvent<>(animatable, time, keyFrame.effect, keyFrame.locator, this);
                for (IParticleListener<T> listener : particleListeners) {
                    listener.summonParticle(event);
                }
            }
        }
    }

    /**
     * Samples a channel at a tick: the keyframe the tick falls in (each keyframe starts where the
     * one before ends), the tick within it and its length. Past the last keyframe it is that
     * keyframe at its end; before 0, or with no keyframes, a point of value 0. Rotation values turn
     * from degrees to radians by the sign rule: X and Y negated, Z kept.
     */
    public static AnimationPoint getAnimationPointAtTick(List<KeyFrame<IValue>> frames, double tick, boolean isRotation, Axis axis) {
        if (frames.isEmpty() || tick < 0) {
            return new AnimationPoint(null, 0.0, 0.0, 0.0, 0.0);
        }
        double keyFrameStart = 0;
        for (KeyFrame<IValue> frame : frames) {
            if (tick < keyFrameStart + frame.length) {
                return point(frame, tick - keyFrameStart, isRotation, axis);
            }
            keyFrameStart += frame.length;
        }
        KeyFrame<IValue> last = frames.get(frames.size() - 1);
        return point(last, last.length, isRotation, axis);
    }

    private static AnimationPoint point(KeyFrame<IValue> keyFrame, double tick, boolean isRotation, Axis axis) {
        double factor = isRotation ? (axis == Axis.Z ? 1 : -1) * Math.PI / 180 : 1;
        return new AnimationPoint(keyFrame, tick, keyFrame.length, keyFrame.startValue.get() * factor, keyFrame.endValue.get() * factor);
    }

    public interface IParticleListener<A extends IAnimatable> {
        void summonParticle(ParticleKeyFrameEvent<A> event);
    }

    public interface ModelFetcher<T extends IAnimatable> extends Function<IAnimatable, IAnimatableModel<T>> {
    }
}
