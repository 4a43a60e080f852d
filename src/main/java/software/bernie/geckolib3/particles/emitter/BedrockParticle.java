package software.bernie.geckolib3.particles.emitter;

/**
 * One particle of a {@link BedrockEmitter}: world position (blocks), the position one tick before
 * (for drawing between ticks), velocity (blocks a second), age in ticks and lifetime in seconds.
 */
public class BedrockParticle {
	public double x, y, z;
	public double prevX, prevY, prevZ;
	public double motionX, motionY, motionZ;
	public int age;
	public double lifetime;
	/** variable.particle_random_1..4, drawn once at spawn. */
	public final double[] random = {Math.random(), Math.random(), Math.random(), Math.random()};
}
