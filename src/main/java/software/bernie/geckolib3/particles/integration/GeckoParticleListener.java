package software.bernie.geckolib3.particles.integration;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.IAnimatableModel;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.ParticleKeyFrameEvent;
import software.bernie.geckolib3.core.processor.IBone;
import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.particles.BedrockScheme;
import software.bernie.geckolib3.particles.emitter.BedrockEmitter;

/**
 * Spawns Bedrock particle emitters for particle keyframes. An owner is positioned either as an
 * entity or as a tile entity, depending on the factory used.
 */
public class GeckoParticleListener<T extends IAnimatable> implements AnimationController.IParticleListener<T> {

	private final boolean isEntity;
	private final float tileYaw;

	public static <T extends IAnimatable> GeckoParticleListener<T> entity() {
		return new GeckoParticleListener<>(true, 0.0F);
	}

	/**
	 * Tile entities have no own rotation, so the yaw given here is used for every particle this
	 * listener spawns.
	 */
	public static <T extends IAnimatable> GeckoParticleListener<T> tile(float yaw) {
		return new GeckoParticleListener<>(false, yaw);
	}

	private GeckoParticleListener(boolean isEntity, float tileYaw) {
		this.isEntity = isEntity;
		this.tileYaw = tileYaw;
	}

	@Override
	public void summonParticle(ParticleKeyFrameEvent<T> event) {
		T animatable = event.getEntity();
		String effectName = event.effect;
		String locatorName = event.locator;
		
		// Get world and position
		World world;
		double baseX, baseY, baseZ;
		float yaw;

		// An owner of the wrong kind for this listener gets no particle, and nothing is logged.
		if (isEntity) {
			if (!(animatable instanceof Entity)) {
				return;
			}
			Entity entity = (Entity) animatable;
			world = entity.field_70170_p;
			baseX = entity.field_70165_t;
			baseY = entity.field_70163_u;
			baseZ = entity.field_70161_v;
			yaw = entity.field_70177_z;
		} else {
			if (!(animatable instanceof TileEntity)) {
				return;
			}
			TileEntity tile = (TileEntity) animatable;
			world = tile.func_145831_w();
			BlockPos pos = tile.func_174877_v();
			// Centers the origin on the block in X and Z but keeps Y at the block's bottom face.
			// For example, block (3, 64, -2) gives (3.5, 64, -1.5).
			baseX = pos.func_177958_n() + 0.5;
			baseY = pos.func_177956_o();
			baseZ = pos.func_177952_p() + 0.5;
			yaw = tileYaw;
		}

		// Particles are only spawned on the client side
		if (world == null || !world.field_72995_K) {
			return;
		}

		// Resolve particle scheme
		ResourceLocation effectLocation = resolveEffectLocation(effectName);
		if (effectLocation == null) {
			return;
		}

		BedrockScheme scheme = GeckoParticleManager.getInstance().getScheme(effectLocation);
		if (scheme == null) {
			System.err.println("[GeckoLib Particles] Unknown particle effect: " + effectLocation);
			return;
		}

		// Determine spawn position
		double x = baseX;
		double y = baseY;
		double z = baseZ;
		Matrix3f rotation = null;
		// Stays at 1 when there is no locator or the bone is not a GeoBone.
		Vector3f scale = new Vector3f(1, 1, 1);
		GeoBone trackedBone = null;

		// If locator is specified, calculate position and rotation from bone
		if (locatorName != null && !locatorName.isEmpty()) {
			AnimationController<?> controller = event.getController();
			if (controller == null) {
				return;
			}

			IBone bone = controller.getBoneByName(locatorName);
			if (bone == null) {
				// List the available bones in the error message
				List<String> availableBones = new ArrayList<>();
				// Try to find the model fetcher for the entity/tile
				for (AnimationController.ModelFetcher<?> fetcher : AnimationController.modelFetchers) {
					// Only the first fetcher that returns a model is listed. A bone from another
					// model would be missed.
					IAnimatableModel<?> model = fetcher.apply(animatable);
					if (model == null) continue;
					for (IBone b : model.getAnimationProcessor().getModelRendererList()) {
						availableBones.add(b.getName());
					}
					break;
				}
				System.out.println("[GeckoLib Particles] Bone not found: " + locatorName + " for effect " + effectName + ". Available bones: " + availableBones);
				return;
			}

			// Calculate bone world position
			Vector3f bonePos = calculateBoneWorldPosition(bone, baseX, baseY, baseZ, yaw);
			x = bonePos.x;
			y = bonePos.y;
			z = bonePos.z;

			// Calculate bone world rotation (for particles that need directional info)
			if (bone instanceof GeoBone) {
				trackedBone = (GeoBone) bone;
				rotation = calculateBoneWorldRotation(trackedBone, yaw);
				scale = calculateBoneWorldScale(trackedBone);
			}
		}

		// Create emitter
		BedrockEmitter emitter = GeckoParticleManager.getInstance().createEmitter(
			scheme, world, x, y, z);

		// With no emitter, rotation, scale, owner and animation binding are all skipped.
		if (emitter != null) {
			// Apply rotation if calculated
			if (rotation != null) {
				emitter.setRotation(rotation);
			}
			
			emitter.scale[0] = scale.x;
			emitter.scale[1] = scale.y;
			emitter.scale[2] = scale.z;
			
			// Set owner for tracking
			emitter.setOwner(animatable, locatorName);
			
			// If we have a bone to track, billboard relative to its scale
			if (trackedBone != null) {
				// Only set when the locator resolved to a GeoBone, so the emitter's scale came
				// from the bone chain.
				emitter.setForceRelativeScaleBillboard(true);
				emitter.setInitialBoneScale(scale.x, scale.y, scale.z);
			}
			AnimationController<?> bindController = event.getController();
			// An emitter is bound only if an animation is playing when the keyframe fires.
			if (bindController != null && bindController.getCurrentAnimation() != null) {
				emitter.setAnimationBinding(bindController, bindController.getCurrentAnimation().animationName);
			}
		}
	}

	/**
	 * Calculate the world position of a bone.
	 * 
	 * The bone's offset from the model origin is computed in model space,
	 * rotated by the owner's yaw and added to the owner's world position.
	 */
	private Vector3f calculateBoneWorldPosition(IBone bone, double entityX, double entityY, double entityZ, float entityYaw) {
		// Calculate bone's world position matrix from model origin
		Matrix4f boneMatrix = new Matrix4f();
		boneMatrix.setIdentity();

		// Get bone position in model space
		if (bone instanceof GeoBone) {
			GeoBone geoBone = (GeoBone) bone;
			// Apply this bone's transformation, including its parent chain
			applyBoneTransformForLocator(boneMatrix, geoBone);
		}

		// Extract translation from matrix
		Vector3f translation = new Vector3f();
		// Only the translation column is kept. The rotation and scale from the parents shape where
		// the bone sits, not the result's orientation.
		boneMatrix.get(translation);


		// Now apply entity's rotation to get world-space offset
		float yawRad = (float) Math.toRadians(-entityYaw);
		float cos = (float) Math.cos(yawRad);
		float sin = (float) Math.sin(yawRad);

		// Rotates around Y by minus the yaw, as particle directions are (rotY(-yaw)). For yaw 90, cos
		// is 0 and sin is -1, so an offset (0, 0, 1) becomes (-1, 0, 0).
		float rotatedX = translation.x * cos + translation.z * sin;
		float rotatedZ = -translation.x * sin + translation.z * cos;

		// Add entity world position
		float worldX = (float) entityX + rotatedX;
		// Height is not affected by yaw.
		float worldY = (float) entityY + translation.y;
		float worldZ = (float) entityZ + rotatedZ;

		return new Vector3f(worldX, worldY, worldZ);
	}

	/**
	 * Apply the full transformation of the bone's parents, then only the
	 * given bone's own position and pivot offset (no own rotation or scale).
	 */
	private void applyBoneTransformForLocator(Matrix4f matrix, GeoBone bone) {
		// Recursive transformation for hierarchical models
		if (bone.parent != null) {
			// Parents get their full transform, but this bone gets only position and pivot. The
			// locator therefore sits at the bone's pivot, unaffected by its own rotation and
			// scale.
			applyFullBoneTransform(matrix, bone.parent);
		}
		// Apply bone position offset (GeckoLib units to MC units: /16)
		Matrix4f tempMatrix = new Matrix4f();
		tempMatrix.setIdentity();
		// Only X is negated. Positions are in sixteenths of a block, so positionX 8 gives -0.5.
		tempMatrix.setTranslation(new Vector3f(-bone.getPositionX() / 16.0f, bone.getPositionY() / 16.0f, bone.getPositionZ() / 16.0f));
		matrix.mul(tempMatrix);

		// Translate to pivot
		tempMatrix.setIdentity();
		tempMatrix.setTranslation(new Vector3f(bone.rotationPointX / 16.0f,bone.rotationPointY / 16.0f, bone.rotationPointZ / 16.0f));
		matrix.mul(tempMatrix);
	}

	/**
	 * Apply the complete bone transformation chain (position, rotation, scale).
	 * Used for hierarchical calculations where we need the full world transform.
	 */
	private void applyFullBoneTransform(Matrix4f matrix, GeoBone bone) {
		// Recursive transformation for hierarchical models
		if (bone.parent != null) {
			applyFullBoneTransform(matrix, bone.parent);
		}

		// Apply bone position offset (GeckoLib units to MC units: /16)
		Matrix4f tempMatrix = new Matrix4f();
		tempMatrix.setIdentity();
		tempMatrix.setTranslation(new Vector3f(-bone.getPositionX() / 16.0f, bone.getPositionY() / 16.0f, bone.getPositionZ() / 16.0f));
		matrix.mul(tempMatrix);

		// Translate to pivot
		tempMatrix.setIdentity();
		tempMatrix.setTranslation(new Vector3f(bone.rotationPointX / 16.0f,bone.rotationPointY / 16.0f, bone.rotationPointZ / 16.0f));
		matrix.mul(tempMatrix);

		// Apply rotation (ZYX order to match GeckoLib)
		if (bone.getRotationZ() != 0) {
			tempMatrix.setIdentity();
			tempMatrix.rotZ(bone.getRotationZ());
			matrix.mul(tempMatrix);
		}
		if (bone.getRotationY() != 0) {
			tempMatrix.setIdentity();
			tempMatrix.rotY(bone.getRotationY());
			matrix.mul(tempMatrix);
		}
		if (bone.getRotationX() != 0) {
			tempMatrix.setIdentity();
			tempMatrix.rotX(bone.getRotationX());
			matrix.mul(tempMatrix);
		}
		// Apply scale
		tempMatrix.setIdentity();
		// After setIdentity this is a pure diagonal scale matrix.
		tempMatrix.setM00(bone.getScaleX());
		tempMatrix.setM11(bone.getScaleY());
		tempMatrix.setM22(bone.getScaleZ());
		matrix.mul(tempMatrix);

		// Translate back from pivot
		tempMatrix.setIdentity();
		// Undoing the pivot offset makes the rotation and scale above act around the rotation
		// point, not the bone origin.
		tempMatrix.setTranslation(new Vector3f(-bone.rotationPointX / 16.0f,-bone.rotationPointY / 16.0f, -bone.rotationPointZ / 16.0f));
		matrix.mul(tempMatrix);
	}

	/**
	 * Calculate the world rotation of a bone, including parent rotations and entity rotation.
	 * Returns a rotation matrix that can be applied to particle velocities.
	 */
	private Matrix3f calculateBoneWorldRotation(GeoBone bone, float entityYaw) {
		Matrix3f rotation = new Matrix3f();
		rotation.setIdentity();
		
		// First apply entity's yaw rotation (around Y axis)
		float yawRad = (float) Math.toRadians(-entityYaw);
		Matrix3f entityRotation = new Matrix3f();
		entityRotation.rotY(yawRad);
		// Yaw comes first, then bones from root to leaf, matching the order of the position chain.
		rotation.mul(entityRotation);
		
		// Then apply bone hierarchy rotations
		applyBoneRotation(rotation, bone);
		
		return rotation;
	}
	
	/**
	 * Recursively apply bone rotations from root to the bone.
	 */
	private void applyBoneRotation(Matrix3f rotation, GeoBone bone) {
		// Apply parent rotations first
		if (bone.parent != null) {
			applyBoneRotation(rotation, bone.parent);
		}
		
		// Apply this bone's rotations (ZYX order to match GeckoLib)
		Matrix3f boneRotation = new Matrix3f();
		
		if (bone.getRotationZ() != 0) {
			boneRotation.rotZ(bone.getRotationZ());
			rotation.mul(boneRotation);
		}
		if (bone.getRotationY() != 0) {
			boneRotation.rotY(bone.getRotationY());
			rotation.mul(boneRotation);
		}
		if (bone.getRotationX() != 0) {
			boneRotation.rotX(bone.getRotationX());
			rotation.mul(boneRotation);
		}
	}

	private Vector3f calculateBoneWorldScale(GeoBone bone) {
		Vector3f scale = new Vector3f(1f, 1f, 1f);
		applyBoneScale(scale, bone);
		return scale;
	}
	
	private void applyBoneScale(Vector3f scale, GeoBone bone) {
		// Parents first, so the scale is the product along the whole chain
		if (bone.parent != null) {
			applyBoneScale(scale, bone.parent);
		}
		// Multiply by this bone's own scale
		scale.x *= bone.getScaleX();
		scale.y *= bone.getScaleY();
		scale.z *= bone.getScaleZ();
	}

	private ResourceLocation resolveEffectLocation(String effectName) {
		if (effectName == null || effectName.isEmpty()) {
			return null;
		}

		// If no namespace specified, assume minecraft
		if (!effectName.contains(":")) {
			// "smoke" becomes minecraft:particles/smoke. A name with a colon is used as written,
			// without the prefix.
			return new ResourceLocation("minecraft", "particles/" + effectName);
		}

		return new ResourceLocation(effectName);
	}
}
