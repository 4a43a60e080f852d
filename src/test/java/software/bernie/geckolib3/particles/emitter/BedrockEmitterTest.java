/*
 * Tests BedrockEmitter with schemes built from inline component JSON. It covers spawn rates and
 * emitter lifetimes, particle motion and lifetime, the stop at zero scale, and GL rendering. Each
 * test builds an emitter with a set-up scheme and calls update once per tick, at 20 ticks a
 * second, as the comments' seconds-to-ticks conversions assume. It then reads the particles list
 * or the rendered pixels. scheme is public so other tests can build the same kind of scheme.
 */
package software.bernie.geckolib3.particles.emitter;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;

import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib3.GlTestHelper;
import software.bernie.geckolib3.particles.BedrockScheme;

public class BedrockEmitterTest {
	/**
	 * A 10 s particle lifetime outlasts every update these tests run, so the counts reflect
	 * spawning alone.
	 */
	private static final String LONG_LIFE = "'minecraft:particle_lifetime_expression':{'max_lifetime':10},";

	/** A set-up scheme "test:fx" of these components (written with ' for "). */
	public static BedrockScheme scheme(String components) {
		// Quotes are swapped after concatenation, so callers can write the component JSON inside
		// Java strings without escapes.
		BedrockScheme scheme = BedrockScheme.parse(("{'particle_effect':{'description':{'identifier':'test:fx'},"
			+ "'components':{" + components + "}}}").replace('\'', '"'));
		// setup runs before the scheme is returned, so callers get a scheme that is ready to use.
		scheme.setup();
		return scheme;
	}

	private static BedrockEmitter emitter(String components) {
		BedrockEmitter emitter = new BedrockEmitter();
		emitter.setScheme(scheme(components));
		return emitter;
	}

	/** The particle count after each of that many updates. */
	private static List<Integer> counts(BedrockEmitter emitter, int ticks) {
		List<Integer> counts = new ArrayList<>();
		for (int i = 0; i < ticks; i++) {
			emitter.update();
			counts.add(emitter.particles.size());
		}
		return counts;
	}

	@Test
	public void spawnsByRateWithinEmitterLifetime() {
		// once, active 0.1 s = 2 ticks: one burst, then terminated
		BedrockEmitter once = emitter(LONG_LIFE + "'minecraft:emitter_rate_instant':{'num_particles':3},"
			+ "'minecraft:emitter_lifetime_once':{'active_time':0.1}");
		// All three particles arrive on the first update, and none are added on the next two. By
		// the third update the 2-tick emitter has terminated.
		assertEquals(asList(3, 3, 3), counts(once, 3));
		assertTrue(once.isTerminated());
		// looping, 2 ticks active and 2 asleep: a burst each 4 ticks; emitter_age in seconds
		BedrockEmitter looping = emitter(LONG_LIFE + "'minecraft:emitter_rate_instant':{'num_particles':"
			+ "'variable.emitter_age == 0 ? 2 : 1'},'minecraft:emitter_lifetime_looping':{'active_time':0.1,'sleep_time':0.1}");
		// emitter_age is 0 only on the first update, so the first burst has 2 particles and later
		// ones have 1. Bursts come on updates 1, 5 and 9 of the 4-tick cycle, giving 2, 3 and 4.
		assertEquals(asList(2, 2, 2, 2, 3, 3, 3, 3, 4), counts(looping, 9));
		assertFalse(looping.isTerminated());
		// 10 a second, at most 3 alive
		BedrockEmitter steady = emitter(LONG_LIFE + "'minecraft:emitter_rate_steady':{'spawn_rate':10,'max_particles':3}");
		// 10 a second is one particle every 2 ticks, so the count rises on every other update and
		// stops at max_particles, 3.
		assertEquals(asList(0, 1, 1, 2, 2, 3, 3, 3), counts(steady, 8));
	}

	@Test
	public void particlesMoveByMotionTurnedByRotationAndDieAtLifetime() {
		BedrockEmitter emitter = emitter("'minecraft:emitter_rate_instant':{'num_particles':1},"
			+ "'minecraft:emitter_shape_point':{'direction':[1,0,0]},'minecraft:particle_initial_speed':2,"
			+ "'minecraft:particle_motion_dynamic':{'linear_acceleration':[0,-10,0],'linear_drag_coefficient':0.5},"
			+ "'minecraft:particle_lifetime_expression':{'max_lifetime':0.25}");
		Matrix3f yaw = new Matrix3f();
		yaw.rotY((float) Math.PI / 2);
		// The rotation and position are set before the first update, so the single spawned
		// particle starts at (1, 2, 3) heading along the turned direction, -Z at speed 2.
		emitter.setRotation(yaw);
		emitter.setPosition(1, 2, 3);
		emitter.update();
		BedrockParticle p = emitter.particles.get(0);
		// +X turned to -Z; then v += (a - drag * v) / 20, position += v / 20
		emitter.update();
		// Velocity before this update is (0, 0, -2). y: v = (-10 - 0) / 20 = -0.5, so y moves by
		// -0.025. z: v = -2 + (0 - 0.5 * -2) / 20 = -1.95, so z moves by -0.0975. x never changes.
		assertArrayEquals(new double[] {1, 2 - 0.025, 3 - 0.0975}, new double[] {p.x, p.y, p.z}, 1e-6);
		assertEquals(-1.95, p.motionZ, 1e-6);
		// 0.25 s = 5 ticks
		assertEquals(asList(1, 1, 1, 0), counts(emitter, 4));

		BedrockEmitter sphere = emitter("'minecraft:emitter_rate_instant':{'num_particles':5},'minecraft:particle_initial_speed':1,"
			+ "'minecraft:emitter_shape_sphere':{'radius':2,'surface_only':true,'direction':'inwards'}");
		sphere.update();
		// Surface-only with radius 2 puts every particle exactly 2 from the centre. Inwards at
		// speed 1 makes its motion the unit vector towards the centre, -position / 2.
		for (BedrockParticle q : sphere.particles) {
			assertEquals(2, Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z), 1e-6);
			assertArrayEquals(new double[] {-q.x / 2, -q.y / 2, -q.z / 2}, new double[] {q.motionX, q.motionY, q.motionZ}, 1e-6);
		}
	}

	@Test
	public void zeroScaleStopsForGood() {
		BedrockEmitter emitter = emitter(LONG_LIFE + "'minecraft:emitter_rate_steady':{'spawn_rate':20,'max_particles':9}");
		emitter.update();
		// Y scale drops to zero and then returns to 1. The stop must persist after the scale
		// recovers.
		emitter.updateScale(1, 0, 1);
		emitter.updateScale(1, 1, 1);
		emitter.update();
		assertTrue(emitter.isStoppedByScaleZero());
		// Only the particle spawned before the zero scale remains; the update after it spawns
		// nothing.
		assertEquals(1, emitter.particles.size());
	}

	@Test
	public void rendersTintedCameraFacingQuadsAroundPlayerAndRestoresGl() throws Exception {
		GlTestHelper.frame();
		// a view turned 45 degrees: a quad not built from the view's right and up would be edge-on
		GL11.glRotatef(45, 0, 1, 0);
		EntityPlayerSP player = new EntityPlayerSP(null);
		// The player and the emitter are both at x 5, which puts the quad at the centre of the
		// frame, pixel (32, 32).
		player.field_70165_t = 5;
		Minecraft.func_71410_x().field_71439_g = player;
		BedrockEmitter emitter = emitter(LONG_LIFE + "'minecraft:emitter_rate_instant':{'num_particles':1},"
			+ "'minecraft:particle_appearance_billboard':{'size':[1,1]},'minecraft:particle_appearance_tinting':{'color':[1,0,0,1]}");
		emitter.setPosition(5, 0, 0);
		emitter.update();
		// relative billboards: twice the bone's spawn scale in X gives a 2 x 1 block quad (32 x 16 pixels)
		emitter.setForceRelativeScaleBillboard(true);
		emitter.setInitialBoneScale(1, 2, 1);
		// The scale ratios to the initial bone scale are 2 / 1, 2 / 2 and 2 / 1, so the billboard
		// is 2 wide and 1 high.
		emitter.updateScale(2, 2, 2);
		// The current colour is set to green before rendering, so the red pixel shows the tint
		// overrides it and the later check shows render leaves it as it was.
		GL11.glColor4f(0, 1, 0, 1);
		emitter.render(0);
		// 12 px right of the centre lies inside the 32 px wide quad and is tinted red. 12 px below
		// the centre lies outside the 16 px high quad and stays clear.
		assertEquals(0xFF0000, GlTestHelper.pixel(32 + 12, 32));
		assertEquals(0, GlTestHelper.pixel(32, 32 + 12));
		// After render, face culling must be on, blending off, and the current colour's green
		// component still 1.
		assertTrue(GL11.glIsEnabled(GL11.GL_CULL_FACE));
		assertFalse(GL11.glIsEnabled(GL11.GL_BLEND));
		FloatBuffer colour = BufferUtils.createFloatBuffer(16);
		GL11.glGetFloat(GL11.GL_CURRENT_COLOR, colour);
		assertEquals(1, colour.get(1), 0);
	}
}
