package software.bernie.geckolib3.headless;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import net.minecraft.util.ResourceLocation;

import software.bernie.geckolib3.core.builder.Animation;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.keyframe.BoneAnimation;
import software.bernie.geckolib3.core.keyframe.KeyFrame;
import software.bernie.geckolib3.core.keyframe.VectorKeyFrameList;
import software.bernie.geckolib3.core.util.Axis;
import software.bernie.geckolib3.core.util.MathUtil;
import software.bernie.geckolib3.geo.raw.pojo.Converter;
import software.bernie.geckolib3.geo.raw.pojo.RawGeoModel;
import software.bernie.geckolib3.geo.raw.tree.RawGeometryTree;
import software.bernie.geckolib3.geo.render.GeoBuilder;
import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.util.MatrixStack;
import software.bernie.geckolib3.util.json.JsonAnimationUtils;
import software.bernie.shadowed.eliotlash.mclib.math.IValue;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

/**
 * Minimal, in-process Geckolib geometry/animation evaluator. It parses a geo model and an
 * animation file from JSON, builds the bone tree via {@link GeoBuilder}, poses it at a given time
 * using the animation's rotation and position keyframes, and reports the model-space position of
 * any bone.
 *
 * Keyframes are sampled with {@link AnimationController#getAnimationPointAtTick} and interpolated
 * with {@link MathUtil#lerpValues(software.bernie.geckolib3.core.keyframe.AnimationPoint, software.bernie.geckolib3.core.easing.EasingType, java.util.function.Function)}.
 */
public final class HeadlessGeoQuery {

	private final GeoModel model;
	private final JsonObject animationFile;
	private final MolangParser molang = new MolangParser();
	/**
	 * Parsed animations are cached by name and share one Molang parser. If the loader throws,
	 * nothing is cached, so an unknown name fails on every call.
	 */
	private final Map<String, Animation> animationCache = new HashMap<String, Animation>();

	private HeadlessGeoQuery(GeoModel model, JsonObject animationFile) {
		this.model = model;
		this.animationFile = animationFile;
	}

	/**
	 * Load a model + animation from Geckolib JSON text (as read from the .json resources).
	 */
	public static HeadlessGeoQuery load(String geoJson, String animationJson, String domain) {
		RawGeoModel rawModel;
		try {
			rawModel = Converter.fromJsonString(geoJson);
		} catch (IOException e) {
			throw new RuntimeException("Failed to parse geo model JSON", e);
		}
		RawGeometryTree tree = RawGeometryTree.parseHierarchy(rawModel, new ResourceLocation(domain, "headless"));
		GeoModel built = GeoBuilder.getGeoBuilder(domain).constructGeoModel(tree);
		// Throws if the text is malformed or its top level is not a JSON object.
		JsonObject animFile = new JsonParser().parse(animationJson).getAsJsonObject();
		return new HeadlessGeoQuery(built, animFile);
	}

	/**
	 * Model-space position of the named bone's pivot (pivot coordinates divided by 16), with the
	 * given animation (may be null) evaluated at {@code seconds}. Returns null if the bone is unknown.
	 */
	public Vector3f boneLocalPosition(String animationName, String boneName, double seconds) {
		// The bone is checked first, so an unknown bone returns null even if the animation name is
		// also invalid.
		GeoBone target = model.getBone(boneName).orElse(null);
		if (target == null) {
			return null;
		}
		// A null name leaves every bone in its unanimated pose.
		Animation animation = animationName == null ? null : getAnimation(animationName);

		// Build root->target chain.
		List<GeoBone> chain = new ArrayList<GeoBone>();
		// Following parent links and inserting at the front puts the root first. Parent transforms
		// must be applied before child transforms.
		for (GeoBone b = target; b != null; b = b.parent) {
			chain.add(0, b);
		}

		// Molang channels read the query's time, as AnimationController.process sets it.
		molang.setValue("query.anim_time", seconds);
		MatrixStack stack = new MatrixStack();
		for (GeoBone bone : chain) {
			// The bone must be posed before the stack reads its rotation and position. Posing starts
			// from the rest pose, so an earlier query leaves nothing behind.
			bone.resetToRestPose();
			poseBone(bone, animation, seconds);
			stack.translate(bone);
			// Rotation and scale are applied around the pivot: move to it, transform, then move
			// back.
			stack.moveToPivot(bone);
			stack.rotate(bone);
			stack.scale(bone);
			stack.moveBackFromPivot(bone);
		}

		// Pivot coordinates are divided by 16, e.g. (8, 24, 0) becomes (0.5, 1.5, 0). w = 1 makes
		// the translations apply.
		Vector4f p = new Vector4f(target.rotationPointX / 16.0F, target.rotationPointY / 16.0F, target.rotationPointZ / 16.0F, 1.0F);
		stack.getModelMatrix().transform(p);
		return new Vector3f(p.x, p.y, p.z);
	}

	private void poseBone(GeoBone bone, Animation animation, double seconds) {
		if (animation == null) {
			return;
		}
		BoneAnimation boneAnim = null;
		// The first bone animation with a matching name wins.
		for (BoneAnimation ba : animation.boneAnimations) {
			if (ba.boneName.equals(bone.name)) {
				boneAnim = ba;
				break;
			}
		}
		if (boneAnim == null) {
			return;
		}
		VectorKeyFrameList<KeyFrame<IValue>> rot = boneAnim.rotationKeyFrames;
		// Only the X list is checked for emptiness. Y and Z are evaluated whenever X has frames.
		if (rot != null && !rot.xKeyFrames.isEmpty()) {
			bone.setRotationX(bone.getRotationX() + evalChannel(rot.xKeyFrames, seconds, true, Axis.X));
			bone.setRotationY(bone.getRotationY() + evalChannel(rot.yKeyFrames, seconds, true, Axis.Y));
			bone.setRotationZ(bone.getRotationZ() + evalChannel(rot.zKeyFrames, seconds, true, Axis.Z));
		}
		VectorKeyFrameList<KeyFrame<IValue>> pos = boneAnim.positionKeyFrames;
		if (pos != null && !pos.xKeyFrames.isEmpty()) {
			bone.setPositionX(bone.getPositionX() + evalChannel(pos.xKeyFrames, seconds, false, Axis.X));
			bone.setPositionY(bone.getPositionY() + evalChannel(pos.yKeyFrames, seconds, false, Axis.Y));
			bone.setPositionZ(bone.getPositionZ() + evalChannel(pos.zKeyFrames, seconds, false, Axis.Z));
		}
	}

	private static float evalChannel(List<KeyFrame<IValue>> frames, double seconds, boolean isRotation, Axis axis) {
		// A null easing lets lerpValues fall back to the keyframe's easing, then linear. No custom
		// easing method is used.
		// Keyframe lengths are in ticks, 20 a second.
		return MathUtil.lerpValues(AnimationController.getAnimationPointAtTick(frames, seconds * 20, isRotation, axis), null, null);
	}

	private Animation getAnimation(String name) {
		return animationCache.computeIfAbsent(name, n -> {
			// A missing "animations" object or name ends in IllegalArgumentException.
			JsonObject animations = animationFile.getAsJsonObject("animations");
			JsonElement element = animations == null ? null : animations.get(n);
			if (element == null) {
				throw new IllegalArgumentException("Animation not found: " + n);
			}
			AbstractMap.SimpleEntry<String, JsonElement> entry = new AbstractMap.SimpleEntry<String, JsonElement>(n, element);
			return JsonAnimationUtils.deserializeJsonToAnimation(entry, molang);
		});
	}
}
