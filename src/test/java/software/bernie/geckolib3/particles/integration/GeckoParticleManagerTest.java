/*
 * Plays a particle keyframe through AnimationProcessor and AnimationController and checks what
 * GeckoParticleManager does with the emitter the listener creates. It checks where particles spawn
 * for an entity and for a tile entity. It checks when the emitter terminates and when it is
 * removed. It checks that a dead owner, and unloading the client world, both drop emitters. The
 * manager is advanced only by client END tick events posted on the Forge event bus. setUp clears
 * the shared singleton before each test and registers the scheme test:fx.
 */
package software.bernie.geckolib3.particles.integration;

import static org.junit.Assert.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.junit.Before;
import org.junit.Test;

import software.bernie.geckolib3.GeckoLib;
import software.bernie.geckolib3.core.AnimationState;
import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.builder.Animation;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.keyframe.ParticleEventKeyFrame;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.processor.AnimationProcessor;
import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.particles.emitter.BedrockEmitter;
import software.bernie.geckolib3.particles.emitter.BedrockEmitterTest;
import software.bernie.geckolib3.particles.emitter.BedrockParticle;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

public class GeckoParticleManagerTest {
	/**
	 * These exist only to pair a game object with IAnimatable, so each can own a controller and
	 * its emitters.
	 */
	static class Mob extends Entity implements IAnimatable {
		Mob(World world) {
			super(world);
		}
	}

	static class Tile extends TileEntity implements IAnimatable {
	}

	private final World world = new World(true);
	private final GeckoParticleManager manager = GeckoParticleManager.getInstance();

	@Before
	public void setUp() {
		GeckoLib.initialize();
		Minecraft.func_71410_x().field_71441_e = world;
		Minecraft.func_71410_x().field_71439_g = new EntityPlayerSP(world);
		// The manager is a singleton shared by all tests, so emitters left by an earlier test
		// would change the counts.
		manager.clearEmitters();
		// 20 a second from a point, each living 5 ticks: a particle spawns right at the emitter
		manager.registerScheme(new ResourceLocation("test:fx"), BedrockEmitterTest.scheme(
			"'minecraft:emitter_rate_steady':{'spawn_rate':20,'max_particles':99},"
			+ "'minecraft:particle_lifetime_expression':{'max_lifetime':0.25}"));
	}

	private static void tick() {
		MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
	}

	/**
	 * Starts a 10-tick animation whose keyframe at 0 spawns test:fx at bone "head", pivot (8, 16, 0):
	 * 0.5, 1, 0 blocks from the owner.
	 */
	private static <T extends IAnimatable> AnimationProcessor<T> play(T owner, GeckoParticleListener<T> listener, AnimationData data) {
		AnimationProcessor<T> processor = new AnimationProcessor<>(new MolangParser());
		// The pivot (8, 16, 0) px is (0.5, 1, 0) blocks, the offset the spawn positions below
		// rotate and add to the owner's origin.
		processor.registerModelRenderer(new GeoBone("head", null, 8, 16, 0, 0, 0, 0));
		AnimationController<T> controller = new AnimationController<>(owner, "main");
		controller.registerParticleListener(listener);
		Animation animation = new Animation();
		animation.animationName = "spark";
		animation.animationLength = 10.0;
		// The keyframe sits at time 0, so the process call at the end of play fires it. The
		// emitter already exists when play returns.
		animation.particleKeyFrames.add(new ParticleEventKeyFrame(0.0, "test:fx", "head"));
		controller.setAnimation(animation);
		data.addAnimationController(controller);
		processor.process(data);
		return processor;
	}

	private static void assertSpawnedAt(BedrockEmitter emitter, double x, double y, double z) {
		BedrockParticle p = emitter.particles.get(0);
		assertArrayEquals(new double[] {x, y, z}, new double[] {p.x, p.y, p.z}, 1e-4);
	}

	@Test
	public void keyframeSpawnsAtLocatorAndEmitterEndsWithItsAnimation() {
		Mob mob = new Mob(world);
		// The mob stands at (10, 64, 10) with yaw 90.
		mob.field_70165_t = 10;
		mob.field_70163_u = 64;
		mob.field_70161_v = 10;
		mob.field_70177_z = 90;
		AnimationData data = new AnimationData();
		AnimationProcessor<Mob> processor = play(mob, GeckoParticleListener.entity(), data);
		BedrockEmitter emitter = manager.getEmittersForOwner(mob).get(0);
		tick();
		// yaw 90 turns (0.5, 1, 0) to (0, 1, 0.5), as rotY(-yaw) turns particle directions
		assertSpawnedAt(emitter, 10, 65, 10.5);
		AnimationController<?> controller = data.getAnimationControllers().get("main");
		// Each round processes the animation and then ticks the manager. The emitter must stay
		// alive for as long as the controller reports Running.
		while (controller.getAnimationState() == AnimationState.Running) {
			assertFalse(emitter.isTerminated());
			processor.process(data);
			tick();
		}
		// terminated on the tick after the stop; its particles fade for up to 5 ticks, then it is removed
		assertTrue(emitter.isTerminated());
		// The last particle is still alive through these four ticks, and the emitter is still
		// counted. The next tick removes it.
		for (int i = 0; i < 4; i++) {
			assertFalse(emitter.particles.isEmpty());
			assertEquals(1, manager.getEmitterCount());
			tick();
		}
		assertEquals(0, manager.getEmitterCount());

		// a tile's origin: block (3, 64, -2) gives (3.5, 64, -1.5); tile(180) turns (0.5, 1, 0) to (-0.5, 1, 0)
		Tile tile = new Tile();
		// The tile's origin is the block's centre in x and z: (3.5, 64, -1.5).
		world.setTileEntity(new BlockPos(3, 64, -2), tile);
		play(tile, GeckoParticleListener.tile(180), new AnimationData());
		emitter = manager.getEmittersForOwner(tile).get(0);
		tick();
		// Rotating (0.5, 1, 0) by 180 gives (-0.5, 1, 0). Added to (3.5, 64, -1.5), that is (3,
		// 65, -1.5).
		assertSpawnedAt(emitter, 3, 65, -1.5);
	}

	@Test
	public void deadOwnerAndClientWorldUnloadDropEmitters() {
		Mob mob = new Mob(world);
		play(mob, GeckoParticleListener.entity(), new AnimationData());
		tick();
		// After one tick the emitter is running. Marking its owner dead and ticking once must
		// remove it.
		mob.dead = true;
		tick();
		assertEquals(0, manager.getEmitterCount());

		play(new Mob(world), GeckoParticleListener.entity(), new AnimationData());
		// Unloading a different World instance leaves the emitter. Only unloading the world set as
		// Minecraft's client world in setUp clears it.
		MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(new World(false)));
		assertEquals(1, manager.getEmitterCount());
		MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(world));
		assertEquals(0, manager.getEmitterCount());
	}
}
