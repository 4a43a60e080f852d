package software.bernie.geckolib3.particles.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import software.bernie.geckolib3.core.AnimationState;
import software.bernie.geckolib3.core.builder.Animation;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.particles.BedrockScheme;
import software.bernie.geckolib3.particles.emitter.BedrockEmitter;

/**
 * Central manager for GeckoLib particle emitters
 * Tracks active emitters and caches particle schemes
 */
public class GeckoParticleManager {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static GeckoParticleManager instance;

    private final List<BedrockEmitter> emitters = new ArrayList<>();
    private final Map<ResourceLocation, BedrockScheme> schemeCache = new HashMap<>();
    /**
     * Guards against registering twice on the event bus, which would deliver every tick and render
     * event twice.
     */
    private boolean initialized = false;

    private GeckoParticleManager() {}

    public static GeckoParticleManager getInstance() {
        if (instance == null) {
            instance = new GeckoParticleManager();
        }
        return instance;
    }

    /**
     * Initialize the particle system (registers on the event bus once)
     */
    public void initialize() {
        if (!initialized) {
            MinecraftForge.EVENT_BUS.register(this);
            initialized = true;
        }
    }

    /**
     * Register a particle scheme to the cache
     */
    public void registerScheme(ResourceLocation location, BedrockScheme scheme) {
        // Replaces any scheme already stored under the same location.
        schemeCache.put(location, scheme);
    }

    /**
     * Get a cached particle scheme
     */
    public BedrockScheme getScheme(ResourceLocation location) {
        // Returns null for a location that was never registered or was removed by
        // clearSchemeCache.
        return schemeCache.get(location);
    }

    /**
     * Clear the scheme cache
     */
    public void clearSchemeCache() {
        schemeCache.clear();
    }

    /**
     * Create a new emitter from a scheme
     */
    public BedrockEmitter createEmitter(BedrockScheme scheme, World world) {
        // The emitter starts at 0, 0, 0 until the caller moves it.
        return createEmitter(scheme, world, 0, 0, 0);
    }

    /**
     * Create a new emitter from a scheme at a position
     */
    public BedrockEmitter createEmitter(BedrockScheme scheme, World world, double x, double y, double z) {
        BedrockEmitter emitter = new BedrockEmitter();
        emitter.setWorld(world);
        emitter.setPosition(x, y, z);
        // The emitter gets the result of BedrockScheme.dupe, not the scheme object passed in or
        // held in the cache.
        emitter.setScheme(BedrockScheme.dupe(scheme));
        // Tracked at once, so it is updated from the next END tick and rendered on the next frame.
        emitters.add(emitter);
        return emitter;
    }

    /**
     * Create an emitter from a cached scheme by location
     */
    public BedrockEmitter createEmitter(ResourceLocation location, World world) {
        BedrockScheme scheme = schemeCache.get(location);
        if (scheme == null) {
            // An unregistered location creates nothing, so callers must check for null.
            return null;
        }
        return createEmitter(scheme, world);
    }

    /**
     * Remove an emitter
     */
    public void removeEmitter(BedrockEmitter emitter) {
        // The emitter is not terminated here. It simply stops being updated and rendered.
        emitters.remove(emitter);
    }

    /**
     * Remove all emitters (cleanup)
     */
    public void clearEmitters() {
        for (BedrockEmitter emitter : emitters) {
            // Cleared first so that any caller still holding a reference sees the emitter as
            // stopped.
            emitter.running = false;
        }
        emitters.clear();
    }

    /**
     * Client tick handler - update all emitters
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases. Handling only END makes each emitter
        // update once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.func_71410_x();
        // Emitters stay frozen, not advanced, while field_71441_e is null or func_147113_T returns
        // true.
        if (mc.field_71441_e == null || mc.func_147113_T()) {
            return;
        }

        // Update and remove dead emitters
        Iterator<BedrockEmitter> it = emitters.iterator();
        // All removals go through the iterator, so the list can shrink during the loop without a
        // ConcurrentModificationException.
        while (it.hasNext()) {
            BedrockEmitter emitter = it.next();

            // Check if the owner TileEntity/Entity is still valid
            if (isOwnerInvalid(emitter)) {
                // A lost owner drops the emitter and its particles at once, without the fade-out
                // the normal end path allows.
                emitter.running = false;
                emitter.playing = false;
                emitter.particles.clear();
                it.remove();
                continue;
            }

            // Check if spawning animation ended - terminate to stop new particles,
            // but let existing particles fade naturally via their own lifetime
            if (!emitter.isTerminated() && spawningAnimationEnded(emitter)) {
                // The isTerminated check means terminate is called only once per emitter.
                emitter.terminate();
            }

            // Runs even after termination so that particles already spawned keep ageing and can
            // empty the list.
            emitter.update();

            // Remove emitter only when terminated AND all particles have faded out
            if (emitter.isTerminated() && emitter.particles.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Check if the spawning animation has ended for an emitter.
     * Uses controller state and animation name instead of elapsed time.
     */
    private boolean spawningAnimationEnded(BedrockEmitter emitter) {
        // Without a controller this never reports an end, so the emitter lives until terminated
        // elsewhere or its owner becomes invalid.
        Object controllerObj = emitter.getOwningController();
        if (!(controllerObj instanceof AnimationController)) {
            return false;
        }
        AnimationController<?> controller = (AnimationController<?>) controllerObj;

        // Controller cleanly stopped - animation is done
        if (controller.getAnimationState() == AnimationState.Stopped) {
            // A stopped controller or no current animation both count as ended.
            return true;
        }

        Animation currentAnim = controller.getCurrentAnimation();
        if (currentAnim == null) {
            return true;
        }

        // Spawning is done when animation switched from spawn to something else
        return !currentAnim.animationName.equals(emitter.getSpawnAnimationName());
    }

    /**
     * Clear all emitters on world unload
     */
    @SubscribeEvent
    public void onWorldUnload(WorldEvent.Unload event) {
        // Only unloads of worlds with field_72995_K set clear the emitters. Other unloads leave
        // them alone.
        if (event.getWorld().field_72995_K) {
            clearEmitters();
        }
    }

    /**
     * Render particles after world rendering
     */
    @SubscribeEvent
    public void onRenderWorldLast(RenderWorldLastEvent event) {
        float partialTicks = event.getPartialTicks();

        // Terminated emitters are still rendered, so their remaining particles stay visible while
        // they fade.
        for (BedrockEmitter emitter : emitters) {
            emitter.render(partialTicks);
        }
    }

    /**
     * Get the total number of active emitters
     */
    public int getEmitterCount() {
        return emitters.size();
    }

    /**
     * Get the total number of active particles across all emitters
     */
    public int getParticleCount() {
        int count = 0;
        for (BedrockEmitter emitter : emitters) {
            // Includes particles of terminated emitters that are still fading out.
            count += emitter.particles.size();
        }
        return count;
    }

    /**
     * Check if an emitter's owner is no longer valid (removed TileEntity/Entity)
     */
    private boolean isOwnerInvalid(BedrockEmitter emitter) {
        Object owner = emitter.getOwnerAnimatable();
        if (owner == null) {
            // Emitters without an owner are removed only through termination.
            return false; // No owner to check
        }

        if (owner instanceof TileEntity) {
            TileEntity te = (TileEntity) owner;

            // Check if world is null (TileEntity was removed)
            World teWorld = te.func_145831_w();
            if (teWorld == null) {
                return true;
            }

            // Check if the player is in a different world
            EntityPlayerSP player = Minecraft.func_71410_x().field_71439_g;
            if (player != null && teWorld != player.field_70170_p) {
                return true;
            }

            // Check if the TileEntity is still in the world
            return teWorld.func_175625_s(te.func_174877_v()) != te;
        }

        if (owner instanceof Entity) {
            Entity entity = (Entity) owner;

            // Check if the player is in a different world
            EntityPlayerSP player = Minecraft.func_71410_x().field_71439_g;
            if (player != null && entity.field_70170_p != player.field_70170_p) {
                return true;
            }

            // Check if entity is still alive
            return !entity.func_70089_S();
        }

        // Owners of any other type are never reported invalid.
        return false;
    }

    /**
     * Get all emitters attached to a specific owner.
     */
    public List<BedrockEmitter> getEmittersForOwner(Object owner) {
        List<BedrockEmitter> result = new ArrayList<>();
        for (BedrockEmitter emitter : emitters) {
            // Matches by identity, not equals. The caller gets a new list, so changing it does not
            // affect the manager.
            if (emitter.getOwnerAnimatable() == owner) {
                result.add(emitter);
            }
        }
        return result;
    }

    /**
     * Update the scale of all emitters attached to an owner.
     * @param owner The animatable that owns the emitters
     * @param boneScaleProvider A function that takes a bone name and returns [scaleX, scaleY, scaleZ]
     *                          or null if the bone isn't found
     */
    public void updateEmitterScalesForOwner(Object owner, Function<String, float[]> boneScaleProvider) {
        for (BedrockEmitter emitter : emitters) {
            if (emitter.getOwnerAnimatable() != owner) continue;
            if (emitter.isStoppedByScaleZero()) continue;
            if (emitter.isTerminated()) continue;

            String boneName = emitter.getAttachedBoneName();
            if (boneName == null) continue;

            float[] scale = boneScaleProvider.apply(boneName);
            // Arrays shorter than three are ignored, and the emitter keeps its previous scale.
            if (scale != null && scale.length >= 3) {
                emitter.updateScale(scale[0], scale[1], scale[2]);
            }
        }
    }

    /**
     * Update particle scales and rotation for all emitters attached to a GeoModel, with zero yaw.
     *
     * @param owner The animatable that owns the emitters
     * @param model The GeoModel with the current render state
     */
    public void updateParticleScales(Object owner, GeoModel model) {
        updateParticleTransforms(owner, model, 0f);
    }

    /**
     * Update particle scales AND world-space rotation for all emitters attached to a GeoModel.
     *
     * @param owner The animatable that owns the emitters
     * @param model The GeoModel with the current render state
     * @param yawDegrees Entity yaw in degrees
     */
    public void updateParticleTransforms(Object owner, GeoModel model, float yawDegrees) {
        // With no model, every emitter keeps its current scale and rotation.
        if (model == null) return;

        for (BedrockEmitter emitter : emitters) {
            if (emitter.getOwnerAnimatable() != owner) continue;
            if (emitter.isStoppedByScaleZero()) continue;
            if (emitter.isTerminated()) continue;

            String boneName = emitter.getAttachedBoneName();
            if (boneName == null) continue;

            // If the model has no bone by that name, the emitter keeps its last scale and
            // rotation.
            model.getBone(boneName).ifPresent(bone -> {
                // Calculate world scale by traversing the bone hierarchy
                Vector3f scale = calculateBoneWorldScale(bone);
                emitter.updateScale(scale.x, scale.y, scale.z);

                // Calculate world rotation for particle direction vectors
                Matrix3f rotation = calculateBoneWorldRotation(bone, yawDegrees);
                emitter.setRotation(rotation);
            });
        }
    }

    /**
     * Calculate the world rotation matrix for a bone by accumulating rotations from world to bone.
     * This is used to rotate particle direction vectors so they follow the model.
     *
     * @param bone The bone to calculate rotation for
     * @param yawDegrees Entity yaw in degrees to apply before bone transforms
     * @return A Matrix3f representing the world rotation of the bone
     */
    private Matrix3f calculateBoneWorldRotation(GeoBone bone, float yawDegrees) {
        Matrix3f rotation = new Matrix3f();
        rotation.setIdentity();

        // Apply negated entity yaw first (model space → world space)
        float yaw = (float) Math.toRadians(-yawDegrees);
        Matrix3f rotY = new Matrix3f();
        rotY.rotY(yaw);
        rotation.mul(rotY);

        // Traverse hierarchy from root to bone, applying each bone's local rotation
        applyBoneRotation(rotation, bone);

        return rotation;
    }

    /**
     * Recursively apply bone rotations from the root down to the given bone.
     * Each bone applies Z, then Y, then X.
     */
    private void applyBoneRotation(Matrix3f rotation, GeoBone bone) {
        // Recursing before multiplying puts ancestors on the left: yaw × root × … × parent × bone.
        if (bone.parent != null) {
            applyBoneRotation(rotation, bone.parent);
        }

        // One scratch matrix is reused, since rotZ, rotY and rotX overwrite every element.
        Matrix3f temp = new Matrix3f();

        // rotateZ, then rotateY, then rotateX, skipping zero angles
        if (bone.getRotationZ() != 0) {
            temp.rotZ(bone.getRotationZ());
            rotation.mul(temp);
        }
        if (bone.getRotationY() != 0) {
            temp.rotY(bone.getRotationY());
            rotation.mul(temp);
        }
        if (bone.getRotationX() != 0) {
            temp.rotX(bone.getRotationX());
            rotation.mul(temp);
        }

    }

    /**
     * Calculate the world-space scale for a bone by traversing the hierarchy from world to bone.
     */
    private Vector3f calculateBoneWorldScale(GeoBone bone) {
        // Starts at 1 so the result is the product along the chain. A parent at 2 and a child at
        // 0.5 give 1.
        Vector3f scale = new Vector3f(1, 1, 1);
        applyBoneScale(scale, bone);
        return scale;
    }

    /**
     * Recursively apply bone scales from the root down to the given bone.
     */
    private void applyBoneScale(Vector3f scale, GeoBone bone) {
        if (bone.parent != null) {
            applyBoneScale(scale, bone.parent);
        }

        // Apply this bone's scale
        scale.x *= bone.getScaleX();
        scale.y *= bone.getScaleY();
        scale.z *= bone.getScaleZ();
    }

}
