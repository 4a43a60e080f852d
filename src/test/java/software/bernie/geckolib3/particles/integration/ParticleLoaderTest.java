/*
 * Checks that particle schemes load from a resource folder and from JSON strings. It covers a
 * lifetime expression that reads a variable, copies that evaluate against a parser of their own,
 * null for a missing resource or a broken expression, and an #AARRGGBB tint split into RGBA
 * channels.
 */
package software.bernie.geckolib3.particles.integration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.resources.FolderResourceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import software.bernie.geckolib3.particles.BedrockScheme;

public class ParticleLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The JSON is written with single quotes and each one is swapped for a double quote, so an
	 * apostrophe inside an identifier or component would become a quote as well.
	 */
	private static String effect(String identifier, String components) {
		return ("{'format_version':'1.10.0','particle_effect':{'description':{'identifier':'" + identifier + "'},"
			+ "'components':{" + components + "}}}").replace('\'', '"');
	}

	@Test
	public void loadsSchemesFromResourcesAndStrings() throws Exception {
		// The file goes under assets/test/particles/ so that the location from
		// createParticleLocation("test", "sparks") resolves to it through FolderResourceManager.
		File file = new File(folder.getRoot(), "assets/test/particles/sparks.json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), effect("test:sparks",
			"'minecraft:particle_lifetime_expression':{'max_lifetime':'0.5 + variable.particle_random_1'}").getBytes(StandardCharsets.UTF_8));
		FolderResourceManager resources = new FolderResourceManager(folder.getRoot());
		BedrockScheme scheme = ParticleLoader.loadScheme(resources, ParticleLoader.createParticleLocation("test", "sparks"));
		assertEquals("test:sparks", scheme.identifier);
		// values read the variables when evaluated; a dupe's values read a parser of their own
		BedrockScheme copy = BedrockScheme.dupe(scheme);
		// With particle_random_1 at 0.25 the original evaluates 0.5 + 0.25 = 0.75. The dupe's
		// parser never got the value, so the dupe still gives 0.5.
		scheme.parser.setValue("variable.particle_random_1", 0.25);
		assertEquals(0.75, scheme.maxLifetime.get(), 1e-9);
		assertEquals(0.5, copy.maxLifetime.get(), 1e-9);
		assertNull(ParticleLoader.loadScheme(resources, ParticleLoader.createParticleLocation("test", "missing")));

		// "#AARRGGBB" tint
		scheme = ParticleLoader.loadSchemeFromString(effect("test:tint",
			"'minecraft:particle_appearance_tinting':{'color':'#80FF0000'}"));
		// The 0x80 alpha byte is 128, so alpha is 128/255. FF red gives 1, and the zero green and
		// blue give 0, in the order red, green, blue, alpha.
		assertArrayEquals(new double[] {1, 0, 0, 128 / 255.0}, new double[] {scheme.color[0].get(),
			scheme.color[1].get(), scheme.color[2].get(), scheme.color[3].get()}, 1e-9);
		// The unfinished expression '1 +' makes the whole scheme fail to load, which gives null
		// rather than an exception.
		assertNull(ParticleLoader.loadSchemeFromString(effect("test:bad",
			"'minecraft:particle_initial_speed':'1 +'")));
	}
}
