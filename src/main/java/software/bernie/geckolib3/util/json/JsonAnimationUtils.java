package software.bernie.geckolib3.util.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import software.bernie.geckolib3.core.builder.Animation;
import software.bernie.geckolib3.core.easing.EasingType;
import software.bernie.geckolib3.core.keyframe.BoneAnimation;
import software.bernie.geckolib3.core.keyframe.KeyFrame;
import software.bernie.geckolib3.core.keyframe.ParticleEventKeyFrame;
import software.bernie.geckolib3.core.keyframe.VectorKeyFrameList;
import software.bernie.shadowed.eliotlash.mclib.math.IValue;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

/**
 * Reads one animation of an animation file (FORMATS.md "Animation"). Times in the file are
 * seconds; the result keeps them in ticks (20 a second). Throws only unchecked exceptions (gson's
 * own, or NumberFormatException for a key that is not a number), since callers run it in lambdas.
 */
public class JsonAnimationUtils {
    private static final double TICKS_PER_SECOND = 20;

    public static Animation deserializeJsonToAnimation(Map.Entry<String, JsonElement> entry, MolangParser parser) {
        JsonObject json = entry.getValue().getAsJsonObject();
        Animation animation = new Animation();
        animation.animationName = entry.getKey();
        animation.loop = json.has("loop") && json.get("loop").getAsBoolean();

        // The default length is the time of the last key, bone or particle.
        double lastKey = 0;
        if (json.has("bones")) {
            for (Map.Entry<String, JsonElement> bone : json.getAsJsonObject("bones").entrySet()) {
                JsonObject channels = bone.getValue().getAsJsonObject();
                BoneAnimation boneAnimation = new BoneAnimation();
                boneAnimation.boneName = bone.getKey();
                boneAnimation.rotationKeyFrames = readChannel(channels.get("rotation"), parser);
                boneAnimation.positionKeyFrames = readChannel(channels.get("position"), parser);
                boneAnimation.scaleKeyFrames = readChannel(channels.get("scale"), parser);
                animation.boneAnimations.add(boneAnimation);
                lastKey = Math.max(lastKey, end(boneAnimation.rotationKeyFrames));
                lastKey = Math.max(lastKey, end(boneAnimation.positionKeyFrames));
                lastKey = Math.max(lastKey, end(boneAnimation.scaleKeyFrames));
            }
        }
        if (json.has("particle_effects")) {
            for (Map.Entry<String, JsonElement> key : json.getAsJsonObject("particle_effects").entrySet()) {
                double tick = Double.parseDouble(key.getKey()) * TICKS_PER_SECOND;
                lastKey = Math.max(lastKey, tick);
                // One effect object, or a list of them.
                JsonElement value = key.getValue();
                Iterable<JsonElement> effects = value.isJsonArray() ? value.getAsJsonArray() : Collections.singletonList(value);
                for (JsonElement effect : effects) {
                    JsonObject object = effect.getAsJsonObject();
                    String locator = object.has("locator") ? object.get("locator").getAsString() : null;
                    animation.particleKeyFrames.add(new ParticleEventKeyFrame(tick, object.get("effect").getAsString(), locator));
                }
            }
        }
        animation.animationLength = json.has("animation_length")
            ? json.get("animation_length").getAsDouble() * TICKS_PER_SECOND : lastKey;
        return animation;
    }

    /**
     * A constant vector gives one keyframe of length 0 per axis. A timeline gives one keyframe per
     * key, spanning from the previous key's time to its own and going from the previous key's
     * value to its own by its own easing; the first spans from 0 to its time holding its value.
     * A missing channel has empty lists.
     */
    private static VectorKeyFrameList<KeyFrame<IValue>> readChannel(JsonElement channel, MolangParser parser) {
        VectorKeyFrameList<KeyFrame<IValue>> list = new VectorKeyFrameList<>();
        if (channel == null) {
            return list;
        }
        if (channel.isJsonArray()) {
            IValue[] vector = readVector(channel.getAsJsonArray(), parser);
            addKeyFrame(list, 0, vector, vector, EasingType.LINEAR, new ArrayList<>());
            return list;
        }
        // Keys in time order, whatever order the file lists them in.
        TreeMap<Double, JsonElement> keys = new TreeMap<>();
        for (Map.Entry<String, JsonElement> key : channel.getAsJsonObject().entrySet()) {
            keys.put(Double.parseDouble(key.getKey()), key.getValue());
        }
        double previousTime = 0;
        IValue[] previous = null;
        for (Map.Entry<Double, JsonElement> key : keys.entrySet()) {
            JsonElement value = key.getValue();
            EasingType easing = EasingType.LINEAR;
            List<IValue> easingArgs = new ArrayList<>();
            if (value.isJsonObject()) {
                JsonObject object = value.getAsJsonObject();
                if (object.has("easing")) {
                    easing = EasingType.fromJson(object.get("easing").getAsString());
                }
                if (object.has("easingArgs")) {
                    for (JsonElement arg : object.getAsJsonArray("easingArgs")) {
                        easingArgs.add(parser.parseJson(arg));
                    }
                }
                value = object.get("vector");
            }
            IValue[] vector = readVector(value.getAsJsonArray(), parser);
            addKeyFrame(list, (key.getKey() - previousTime) * TICKS_PER_SECOND, previous == null ? vector : previous, vector, easing, easingArgs);
            previousTime = key.getKey();
            previous = vector;
        }
        return list;
    }

    private static IValue[] readVector(JsonArray array, MolangParser parser) {
        return new IValue[] {parser.parseJson(array.get(0)), parser.parseJson(array.get(1)), parser.parseJson(array.get(2))};
    }

    private static void addKeyFrame(VectorKeyFrameList<KeyFrame<IValue>> list, double length, IValue[] start, IValue[] end, EasingType easing, List<IValue> easingArgs) {
        list.xKeyFrames.add(new KeyFrame<>(length, start[0], end[0], easing, easingArgs));
        list.yKeyFrames.add(new KeyFrame<>(length, start[1], end[1], easing, easingArgs));
        list.zKeyFrames.add(new KeyFrame<>(length, start[2], end[2], easing, easingArgs));
    }

    /** The time of a channel's last key, in ticks: the sum of its keyframe lengths. */
    private static double end(VectorKeyFrameList<KeyFrame<IValue>> list) {
        double sum = 0;
        for (KeyFrame<IValue> keyFrame : list.xKeyFrames) {
            sum += keyFrame.length;
        }
        return sum;
    }
}
