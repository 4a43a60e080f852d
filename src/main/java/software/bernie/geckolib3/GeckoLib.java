package software.bernie.geckolib3;

import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.bernie.geckolib3.animation.AnimationTickManager;
import software.bernie.geckolib3.listener.ClientEventListener;
import software.bernie.geckolib3.particles.integration.GeckoParticleManager;

/**
 * The library's start: the host calls {@link #initialize()} once on the client.
 */
public class GeckoLib {
	public static final Logger LOGGER = LogManager.getLogger("geckolib3");

	/**
	 * Puts the client tick clean-up, the animation tick manager and the particle manager on the event bus.
	 */
	public static void initialize() {
		MinecraftForge.EVENT_BUS.register(ClientEventListener.INSTANCE);
		AnimationTickManager.getInstance().ensureRegistered();
		GeckoParticleManager.getInstance().initialize();
	}
}
