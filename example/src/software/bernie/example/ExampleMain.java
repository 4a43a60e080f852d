/*
 * Runs the library end to end in one process. Resources are read from a folder into a particle
 * scheme, an animated texture, a baked bone tree and parsed animations. One entity's controller
 * drives a processor that poses that tree each tick. The renderer draws that tree, and the
 * particle manager follows it. Results are checked by reading pixels back and by sampling a
 * separate headless copy of the model.
 */
package software.bernie.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.vecmath.Vector3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.resources.FolderResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib3.GeckoLib;
import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.IAnimatableModel;
import software.bernie.geckolib3.core.builder.Animation;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.processor.AnimationProcessor;
import software.bernie.geckolib3.geo.raw.pojo.Converter;
import software.bernie.geckolib3.geo.raw.tree.RawGeometryTree;
import software.bernie.geckolib3.geo.render.GeoBuilder;
import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.headless.HeadlessGeoQuery;
import software.bernie.geckolib3.particles.integration.GeckoParticleListener;
import software.bernie.geckolib3.particles.integration.GeckoParticleManager;
import software.bernie.geckolib3.particles.integration.ParticleLoader;
import software.bernie.geckolib3.renderers.geo.IGeoRenderer;
import software.bernie.geckolib3.resource.texture.AnimatedTextureData;
import software.bernie.geckolib3.resource.texture.AnimatedTextureLoader;
import software.bernie.geckolib3.util.json.JsonAnimationUtils;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

/**
 * Plays the host's part once: a window, a world with a player, one animated entity with particles, about three
 * seconds of client ticks, then a screenshot under target/.
 */
public class ExampleMain {
	private static final String DOMAIN = "example";
	/**
	 * Only the head-locator printout uses this name; the controller plays whichever animation the
	 * file lists last.
	 */
	private static final String ANIMATION = "animation.walker.wave";
	private static final int WIDTH = 320;
	/**
	 * These size the window, the frustum's aspect ratio and the screenshot buffer alike, so the
	 * pixels read back always cover exactly the window.
	 */
	private static final int HEIGHT = 240;

	/** The animated entity: the host's entity that is also an animatable. */
	static class Walker extends Entity implements IAnimatable {
		/**
		 * The clock and controllers the processor runs each tick; its tick is what the printout
		 * turns into seconds.
		 */
		final AnimationData data = new AnimationData();

		Walker(World world) {
			super(world);
		}
	}

	public static void main(String[] args) throws Exception {
		Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
		Display.setTitle("Example");
		// The window must exist before run, since every GL call there needs its context.
		Display.create();
		try {
			run();
		} finally {
			// Runs even when run throws, so the window is not left open.
			Display.destroy();
		}
	}

	private static void run() throws Exception {
		// Called first so the tick manager and particle manager are on the event bus before any
		// tick events are posted below.
		GeckoLib.initialize();

		World world = new World(true);
		EntityPlayerSP player = new EntityPlayerSP(world);
		player.field_70163_u = 1.0;
		player.field_70161_v = 3.0;
		Minecraft minecraft = Minecraft.func_71410_x();
		minecraft.field_71441_e = world;
		minecraft.field_71439_g = player;

		// The folder path is relative to the working directory.
		IResourceManager resources = new FolderResourceManager(new File("example"));
		ResourceLocation sparks = new ResourceLocation(DOMAIN, "sparks");
		GeckoParticleManager.getInstance().registerScheme(sparks,
				ParticleLoader.loadScheme(resources, ParticleLoader.createParticleLocation(DOMAIN, "sparks")));
		AnimatedTextureData texture = new AnimatedTextureLoader().load(resources, new ResourceLocation(DOMAIN, "textures/walker.png"));
		System.out.println("Animated texture frames: " + texture.getFrames());

		String geoJson = read(resources, "geo/walker.geo.json");
		String animationJson = read(resources, "animations/walker.animation.json");
		// Geometry text goes through the converter and the hierarchy parser before the builder
		// bakes the bone tree that the processor and renderer share.
		GeoModel geoModel = GeoBuilder.getGeoBuilder(DOMAIN).constructGeoModel(
				RawGeometryTree.parseHierarchy(Converter.fromJsonString(geoJson), new ResourceLocation(DOMAIN, "geo/walker.geo.json")));
		// One parser serves both the animation deserializer and the processor, so the
		// query.anim_time the controller sets reaches the Molang values parsed here.
		MolangParser parser = new MolangParser();
		JsonObject animations = new JsonParser().parse(animationJson).getAsJsonObject().getAsJsonObject("animations");
		Animation animation = null;
		// Each entry overwrites animation, so the last animation in the file is the one played.
		for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
			animation = JsonAnimationUtils.deserializeJsonToAnimation(entry, parser);
		}
		// A separate headless copy of the same model and animations, used only to sample the head
		// locator for the printout.
		HeadlessGeoQuery query = HeadlessGeoQuery.load(geoJson, animationJson, DOMAIN);

		Walker walker = new Walker(world);
		AnimationProcessor<Walker> processor = new AnimationProcessor<>(parser);
		// Every bone, children included, must be registered, since the controller only poses bones
		// it finds by name in the processor's list.
		for (GeoBone bone : geoModel.topLevelBones) {
			register(processor, bone);
		}
		IAnimatableModel<Walker> model = () -> processor;
		// The fetcher answers only for this walker and returns null for any other animatable; the
		// cast gives the lambda a target type, as the list holds wildcard fetchers.
		AnimationController.modelFetchers.add((AnimationController.ModelFetcher<Walker>) animatable -> animatable == walker ? model : null);
		AnimationController<Walker> controller = new AnimationController<>(walker, "main");
		// Particle keyframes the controller reaches are handed to this listener.
		controller.registerParticleListener(GeckoParticleListener.entity());
		controller.setAnimation(animation);
		walker.data.addAnimationController(controller);
		IGeoRenderer<Walker> renderer = new IGeoRenderer<Walker>() {
		};

		// 60 ticks at 20 per second make three seconds.
		for (int tick = 1; tick <= 60; tick++) {
			// START then END, so handlers on either phase run once per tick.
			MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
			MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
			// The first call has AnimationTickManager track walker.data, so its tick advances with
			// later tick events; the controller's clock starts at this first call.
			processor.process(walker.data);

			GL11.glClearColor(0.2F, 0.3F, 0.4F, 1.0F);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			GL11.glEnable(GL11.GL_DEPTH_TEST);
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glLoadIdentity();
			// Width over height keeps the aspect: 0.1 × 320 / 240 ≈ 0.133 across against 0.1 up,
			// with the near plane at 0.1 and the far plane at 100.
			GL11.glFrustum(-0.1 * WIDTH / HEIGHT, 0.1 * WIDTH / HEIGHT, -0.1, 0.1, 0.1, 100);
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();
			GL11.glPushMatrix();
			// The identity modelview puts the eye at the origin, so the difference of the walker's
			// and the player's fields places the model relative to the player.
			GL11.glTranslated(walker.field_70165_t - player.field_70165_t, walker.field_70163_u - player.field_70163_u,
					walker.field_70161_v - player.field_70161_v);
			boolean vbo = renderer.render(geoModel, walker, 0.0F, 0.9F, 0.9F, 0.9F, 1.0F);
			GL11.glPopMatrix();
			// Run after this tick's posing and drawing, so emitters follow the current pose.
			GeckoParticleManager.getInstance().updateParticleTransforms(walker, geoModel, walker.field_70177_z);
			MinecraftForge.EVENT_BUS.post(new RenderWorldLastEvent(0.0F));
			if (tick == 50) {
				// Taken before Display.update, while the frame just drawn is still in the buffer
				// glReadPixels reads.
				screenshot(new File("target/example.png"));
			}
			Display.update();

			// True at ticks 20, 40 and 60, printed as seconds 1, 2 and 3.
			if (tick % 20 == 0) {
				// Ticks become seconds, wrapped into one loop: tick 45 with a length of 40 gives
				// 2.25 % 2.0 = 0.25 s.
				double seconds = walker.data.tick / 20.0 % (animation.animationLength / 20.0);
				Vector3f head = query.boneLocalPosition(ANIMATION, "head", seconds);
				System.out.printf("second %d: drawn through VBO %s, head locator at %.2f s (%.3f, %.3f, %.3f), emitters %d, particles %d%n",
						tick / 20, vbo, seconds, head.x, head.y, head.z, GeckoParticleManager.getInstance().getEmitterCount(),
						GeckoParticleManager.getInstance().getParticleCount());
			}
		}
	}

	/**
	 * Depth-first, so each parent is registered before its children.
	 */
	private static void register(AnimationProcessor<Walker> processor, GeoBone bone) {
		processor.registerModelRenderer(bone);
		for (GeoBone child : bone.childBones) {
			register(processor, child);
		}
	}

	private static String read(IResourceManager resources, String path) throws IOException {
		StringBuilder text = new StringBuilder();
		// The stream is decoded as UTF-8 and closed by the try block even if reading fails.
		try (Reader reader = new InputStreamReader(resources.func_110536_a(new ResourceLocation(DOMAIN, path)).func_110527_b(), StandardCharsets.UTF_8)) {
			char[] buffer = new char[4096];
			// Stops when read returns -1 at the end of the stream.
			for (int read; (read = reader.read(buffer)) > 0; ) {
				text.append(buffer, 0, read);
			}
		}
		return text.toString();
	}

	private static void screenshot(File file) throws IOException {
		// Four bytes per pixel for RGBA: 320 × 240 × 4 = 307,200 bytes.
		ByteBuffer pixels = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
		GL11.glReadPixels(0, 0, WIDTH, HEIGHT, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				// GL rows run bottom to top and image rows top to bottom, so image row y reads GL
				// row HEIGHT - 1 - y: x = 0, y = 0 reads offset 239 × 320 × 4 = 305,920.
				int i = (x + (HEIGHT - 1 - y) * WIDTH) * 4;
				// Masking with 0xFF stops the signed bytes from spreading their sign bits; alpha
				// is dropped because the image is RGB.
				image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | (pixels.get(i + 2) & 0xFF));
			}
		}
		// Creates target/ when absent, since ImageIO.write does not create directories.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		System.out.println("Screenshot saved to " + file.getPath());
	}
}
