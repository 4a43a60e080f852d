package software.bernie.geckolib3.particles.emitter;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib3.particles.BedrockScheme;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

/**
 * Spawns and moves the particles of one {@link BedrockScheme} copy at a world position.
 * {@link #update()} is one client tick (1/20 s): particles age, move and die, then new ones spawn
 * by the scheme's rate while the emitter is {@link #running} and not terminated. The scheme's
 * emitter lifetime decides when spawning happens: "once" terminates after its active time,
 * "looping" alternates active and sleep time, no lifetime component spawns until
 * {@link #terminate()}. A terminated emitter keeps ageing its particles until they are gone.
 */
public class BedrockEmitter {
	/** The GL modelview, read once per render. */
	private static final FloatBuffer MODELVIEW = BufferUtils.createFloatBuffer(16);

	/** Spawning allowed; cleared when the emitter is dropped or stopped by a zero scale. */
	public boolean running = true;
	/** Time runs: update() does nothing while this is false. */
	public boolean playing = true;
	public List<BedrockParticle> particles = new ArrayList<>();
	/** The locator bone's world scale. */
	public float[] scale = {1, 1, 1};

	private BedrockScheme scheme;
	private World world;
	private double x, y, z;
	/** Turns spawn offsets, directions and accelerations from emitter space into the world. */
	private final Matrix3f rotation = new Matrix3f(1, 0, 0, 0, 1, 0, 0, 0, 1);
	/** Ticks since the scheme was set. */
	private int age;
	private boolean terminated;
	/** Active period in which the instant rate last spawned (-1: none yet). */
	private int burstCycle = -1;
	/** Particles owed by the steady rate; the fraction carries over to the next tick. */
	private double spawnBudget;

	private Object owner;
	private String boneName;
	private Object controller;
	private String spawnAnimationName;
	private boolean stoppedByScaleZero;
	private boolean relativeScaleBillboard;
	private final float[] initialBoneScale = {1, 1, 1};

	public void setWorld(World world) {
		this.world = world;
	}

	public void setPosition(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Takes a scheme copy of its own (its parser's variables are set by this emitter alone) and
	 * draws variable.emitter_random_1..4.
	 */
	public void setScheme(BedrockScheme scheme) {
		this.scheme = scheme;
		for (int i = 1; i <= 4; i++) {
			scheme.parser.setValue("variable.emitter_random_" + i, Math.random());
		}
	}

	public boolean isTerminated() {
		return terminated;
	}

	/** Ends spawning for good; particles already out live on until their lifetime. */
	public void terminate() {
		terminated = true;
	}

	public void setOwner(Object owner, String boneName) {
		this.owner = owner;
		this.boneName = boneName;
	}

	public Object getOwnerAnimatable() {
		return owner;
	}

	public String getAttachedBoneName() {
		return boneName;
	}

	/** The controller and the animation that spawned this emitter; its end terminates the emitter. */
	public void setAnimationBinding(Object controller, String animationName) {
		this.controller = controller;
		this.spawnAnimationName = animationName;
	}

	public Object getOwningController() {
		return controller;
	}

	public String getSpawnAnimationName() {
		return spawnAnimationName;
	}

	/**
	 * The bone's current world scale. Zero on any axis means the bone was hidden: the emitter stops
	 * and terminates, and a later scale does not start it again.
	 */
	public void updateScale(float x, float y, float z) {
		scale[0] = x;
		scale[1] = y;
		scale[2] = z;
		if (x == 0 || y == 0 || z == 0) {
			stoppedByScaleZero = true;
			running = false;
			terminate();
		}
	}

	public boolean isStoppedByScaleZero() {
		return stoppedByScaleZero;
	}

	public void setRotation(Matrix3f rotation) {
		this.rotation.set(rotation);
	}

	/**
	 * On: billboards are sized by {@link #scale} relative to the bone scale at spawn
	 * ({@link #setInitialBoneScale}), so they grow and shrink with the bone (width by X, height by Y).
	 */
	public void setForceRelativeScaleBillboard(boolean relative) {
		relativeScaleBillboard = relative;
	}

	public void setInitialBoneScale(float x, float y, float z) {
		initialBoneScale[0] = x;
		initialBoneScale[1] = y;
		initialBoneScale[2] = z;
	}

	public void update() {
		if (!playing) {
			return;
		}
		MolangParser parser = scheme.parser;
		parser.setValue("variable.emitter_age", age / 20.0);
		parser.setValue("variable.emitter_lifetime", scheme.activeTime.get());

		Iterator<BedrockParticle> it = particles.iterator();
		while (it.hasNext()) {
			BedrockParticle p = it.next();
			p.age++;
			if (p.age >= p.lifetime * 20) {
				it.remove();
				continue;
			}
			setParticleVariables(p);
			// dv/dt = acceleration - drag * v, one tick step
			double[] a = turn(scheme.acceleration[0].get(), scheme.acceleration[1].get(), scheme.acceleration[2].get());
			double drag = scheme.drag.get();
			p.motionX += (a[0] - drag * p.motionX) / 20;
			p.motionY += (a[1] - drag * p.motionY) / 20;
			p.motionZ += (a[2] - drag * p.motionZ) / 20;
			p.prevX = p.x;
			p.prevY = p.y;
			p.prevZ = p.z;
			p.x += p.motionX / 20;
			p.y += p.motionY / 20;
			p.z += p.motionZ / 20;
		}

		if (running && !terminated) {
			spawn(age / 20.0);
		}
		age++;
	}

	/** Spawns what the rate asks for at this emitter time (seconds), within the lifetime's active part. */
	private void spawn(double time) {
		double active = scheme.activeTime.get();
		int cycle = 0;
		if (scheme.lifetime == BedrockScheme.LIFETIME_ONCE && time >= active) {
			terminate();
			return;
		}
		if (scheme.lifetime == BedrockScheme.LIFETIME_LOOPING) {
			double period = active + scheme.sleepTime.get();
			cycle = (int) Math.floor(time / period);
			if (time - cycle * period >= active) {
				return;
			}
		}

		int count = 0;
		if (scheme.rate == BedrockScheme.RATE_INSTANT) {
			// num_particles once at the start of each active period
			if (cycle != burstCycle) {
				burstCycle = cycle;
				count = (int) scheme.numParticles.get();
			}
		} else if (scheme.rate == BedrockScheme.RATE_STEADY) {
			spawnBudget += scheme.spawnRate.get() / 20;
			count = (int) spawnBudget;
			spawnBudget -= count;
			count = Math.min(count, (int) scheme.maxParticles.get() - particles.size());
		}
		for (int i = 0; i < count; i++) {
			particles.add(createParticle());
		}
	}

	/**
	 * A particle at the shape's offset (plus a random point of the sphere), moving at the initial
	 * speed along the shape's direction, both turned by the rotation.
	 */
	private BedrockParticle createParticle() {
		BedrockParticle p = new BedrockParticle();
		setParticleVariables(p);
		p.lifetime = scheme.maxLifetime.get();
		scheme.parser.setValue("variable.particle_lifetime", p.lifetime);

		double px = scheme.offset[0].get(), py = scheme.offset[1].get(), pz = scheme.offset[2].get();
		double dx = scheme.direction[0].get(), dy = scheme.direction[1].get(), dz = scheme.direction[2].get();
		if (scheme.sphere) {
			double sx, sy, sz, length;
			do {
				sx = Math.random() * 2 - 1;
				sy = Math.random() * 2 - 1;
				sz = Math.random() * 2 - 1;
				length = sx * sx + sy * sy + sz * sz;
			} while (length > 1 || length == 0);
			length = Math.sqrt(length);
			double radius = scheme.radius.get() / (scheme.surfaceOnly ? length : 1);
			px += sx * radius;
			py += sy * radius;
			pz += sz * radius;
			if (scheme.directionMode != 0) {
				dx = sx * scheme.directionMode;
				dy = sy * scheme.directionMode;
				dz = sz * scheme.directionMode;
			}
		}
		double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
		double speed = length == 0 ? 0 : scheme.initialSpeed.get() / length;

		double[] position = turn(px, py, pz);
		double[] motion = turn(dx * speed, dy * speed, dz * speed);
		p.x = p.prevX = x + position[0];
		p.y = p.prevY = y + position[1];
		p.z = p.prevZ = z + position[2];
		p.motionX = motion[0];
		p.motionY = motion[1];
		p.motionZ = motion[2];
		return p;
	}

	private void setParticleVariables(BedrockParticle p) {
		MolangParser parser = scheme.parser;
		parser.setValue("variable.particle_age", p.age / 20.0);
		parser.setValue("variable.particle_lifetime", p.lifetime);
		for (int i = 0; i < 4; i++) {
			parser.setValue("variable.particle_random_" + (i + 1), p.random[i]);
		}
	}

	private double[] turn(double x, double y, double z) {
		Matrix3f m = rotation;
		return new double[] {m.m00 * x + m.m01 * y + m.m02 * z, m.m10 * x + m.m11 * y + m.m12 * z,
			m.m20 * x + m.m21 * y + m.m22 * z};
	}

	/**
	 * Draws each particle as a quad facing the camera, in its tint colour and without texture, at
	 * its position between the last two ticks. Vertices are relative to the player, as the world
	 * is drawn at this point; the camera's right and up vectors are the first two rows of the
	 * modelview's rotation. Every GL state it changes is restored.
	 */
	public void render(float partialTicks) {
		Entity player = Minecraft.func_71410_x().field_71439_g;
		if (particles.isEmpty() || player == null) {
			return;
		}
		MODELVIEW.clear();
		GlStateManager.func_179111_a(GL11.GL_MODELVIEW_MATRIX, MODELVIEW);
		// Column-major: row 0 is at 0, 4, 8 and row 1 at 1, 5, 9.
		float rightX = MODELVIEW.get(0), rightY = MODELVIEW.get(4), rightZ = MODELVIEW.get(8);
		float upX = MODELVIEW.get(1), upY = MODELVIEW.get(5), upZ = MODELVIEW.get(9);

		float scaleWidth = 1, scaleHeight = 1;
		if (relativeScaleBillboard) {
			scaleWidth = scale[0] / initialBoneScale[0];
			scaleHeight = scale[1] / initialBoneScale[1];
		}

		GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_LIGHTING);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glDepthMask(false);
		GL11.glBegin(GL11.GL_QUADS);
		for (BedrockParticle p : particles) {
			setParticleVariables(p);
			float cx = (float) (p.prevX + (p.x - p.prevX) * partialTicks - player.field_70165_t);
			float cy = (float) (p.prevY + (p.y - p.prevY) * partialTicks - player.field_70163_u);
			float cz = (float) (p.prevZ + (p.z - p.prevZ) * partialTicks - player.field_70161_v);
			float w = (float) scheme.size[0].get() / 2 * scaleWidth;
			float h = (float) scheme.size[1].get() / 2 * scaleHeight;
			float textureWidth = (float) scheme.uv[0].get(), textureHeight = (float) scheme.uv[1].get();
			float u = (float) scheme.uv[2].get() / textureWidth, v = (float) scheme.uv[3].get() / textureHeight;
			float u2 = u + (float) scheme.uv[4].get() / textureWidth, v2 = v + (float) scheme.uv[5].get() / textureHeight;
			GL11.glColor4f((float) scheme.color[0].get(), (float) scheme.color[1].get(), (float) scheme.color[2].get(),
				(float) scheme.color[3].get());
			// top-right, top-left, bottom-left, bottom-right
			GL11.glTexCoord2f(u2, v);
			GL11.glVertex3f(cx + rightX * w + upX * h, cy + rightY * w + upY * h, cz + rightZ * w + upZ * h);
			GL11.glTexCoord2f(u, v);
			GL11.glVertex3f(cx - rightX * w + upX * h, cy - rightY * w + upY * h, cz - rightZ * w + upZ * h);
			GL11.glTexCoord2f(u, v2);
			GL11.glVertex3f(cx - rightX * w - upX * h, cy - rightY * w - upY * h, cz - rightZ * w - upZ * h);
			GL11.glTexCoord2f(u2, v2);
			GL11.glVertex3f(cx + rightX * w - upX * h, cy + rightY * w - upY * h, cz + rightZ * w - upZ * h);
		}
		GL11.glEnd();
		GL11.glPopAttrib();
	}
}
