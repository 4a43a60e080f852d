package software.bernie.geckolib3.particles.integration;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

import software.bernie.geckolib3.particles.BedrockScheme;

/**
 * Resource loader for GeckoLib particle JSON files
 * Loads particles from Minecraft's resource system
 */
public class ParticleLoader {

    /**
     * Load a particle scheme from a resource location
     *
     * @param resourceManager The resource manager to load from
     * @param location The resource location (e.g., "mymod:particles/explosion.json")
     * @return The loaded particle scheme, or null if loading failed
     */
    public static BedrockScheme loadScheme(IResourceManager resourceManager, ResourceLocation location) {
        // A missing resource throws IOException. It is logged, and null is returned instead of
        // being thrown.
        try {
            IResource resource = resourceManager.func_110536_a(location);

            // try-with-resources closes the reader, and with it the resource stream, even when
            // parsing fails.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resource.func_110527_b(), StandardCharsets.UTF_8))) {

                JsonParser parser = new JsonParser();
                JsonElement json = parser.parse(reader);

                BedrockScheme scheme = BedrockScheme.parse(json);
                // setup runs before the scheme is returned, so callers get a scheme that is ready
                // to use. If it throws, null is returned.
                scheme.setup();
                return scheme;
            }
        } catch (IOException e) {
            System.err.println("[GeckoLib Particles] Failed to load particle: " + location);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            System.err.println("[GeckoLib Particles] Failed to parse particle: " + location);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Load a particle scheme from a JSON string
     */
    public static BedrockScheme loadSchemeFromString(String json) {
        try {
            BedrockScheme scheme = BedrockScheme.parse(json);
            scheme.setup();
            return scheme;
        } catch (Exception e) {
            System.err.println("[GeckoLib Particles] Failed to parse particle JSON");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Create a ResourceLocation for a particle in your mod
     * Convenience method for consistent particle paths
     *
     * @param modId Your mod ID
     * @param name The particle name (without .json extension)
     * @return ResourceLocation pointing to assets/modid/particles/name.json
     */
    public static ResourceLocation createParticleLocation(String modId, String name) {
        // ("mymod", "explosion") gives mymod:particles/explosion.json. A name that already ends in
        // .json gets the extension twice.
        return new ResourceLocation(modId, "particles/" + name + ".json");
    }

}
