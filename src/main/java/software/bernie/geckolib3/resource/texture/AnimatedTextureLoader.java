/*
 * Reads a texture resource with its animation metadata into AnimatedTextureData. load reads the
 * "animation" and "texture" sections, decodes the image with ImageIO, takes the interpolate flag
 * from the raw .mcmeta JSON, and passes everything to buildData, which derives frame size and grid
 * columns and gets the frame list from buildFrames. A missing animation section, unreadable
 * metadata, bad dimensions, an out-of-range frame or fewer than two frames each make load return
 * null, while an undecodable image throws IOException. hasAnimationMetadata is a lighter check
 * that returns false on any failure.
 */
package software.bernie.geckolib3.resource.texture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.data.AnimationMetadataSection;
import net.minecraft.client.resources.data.TextureMetadataSection;
import net.minecraft.util.ResourceLocation;

import software.bernie.geckolib3.GeckoLib;

public class AnimatedTextureLoader {
    public boolean hasAnimationMetadata(IResourceManager resourceManager, ResourceLocation textureLocation) {
        try {
            IResource resource = resourceManager.func_110536_a(textureLocation);
            // The try-with-resources closes the resource's input stream before the result is
            // returned.
            try (InputStream ignored = resource.func_110527_b()) {
                return resource.func_110528_c() && resource.func_110526_a("animation") instanceof AnimationMetadataSection;
            }
        } catch (IOException | RuntimeException exception) {
            // RuntimeException is caught too, so a failure while reading metadata gives false,
            // logged only at debug level.
            GeckoLib.LOGGER.debug("Unable to inspect animation metadata for {}", textureLocation, exception);
            return false;
        }
    }

    public AnimatedTextureData load(IResourceManager resourceManager, ResourceLocation textureLocation) throws IOException {
        IResource resource = resourceManager.func_110536_a(textureLocation);

        AnimationMetadataSection animationMetadata;
        TextureMetadataSection textureMetadata;

        try {
            // When func_110528_c() is false both sections stay null, so load returns null below; a
            // section of another type fails the cast and lands in the catch.
            animationMetadata = resource.func_110528_c() ? (AnimationMetadataSection) resource.func_110526_a("animation") : null;
            textureMetadata = resource.func_110528_c() ? (TextureMetadataSection) resource.func_110526_a("texture") : null;
        } catch (RuntimeException exception) {
            // No try-with-resources covers the resource yet, so each early return closes it
            // through closeResource.
            closeResource(resource);
            GeckoLib.LOGGER.warn("Failed reading texture metadata for {}", textureLocation, exception);
            return null;
        }

        if (animationMetadata == null) {
            closeResource(resource);
            return null;
        }

        BufferedImage image;
        try (InputStream input = resource.func_110527_b()) {
            image = ImageIO.read(input);
        }

        if (image == null) {
            // ImageIO.read returns null when no installed reader recognizes the data; that case is
            // raised as an IOException.
            throw new IOException("Unable to decode animated texture " + textureLocation);
        }

        return buildData(image, animationMetadata, textureMetadata, readInterpolationFlag(resourceManager, textureLocation), textureLocation);
    }

    private AnimatedTextureData buildData(BufferedImage image, AnimationMetadataSection metadata, TextureMetadataSection textureMetadata, boolean interpolate, ResourceLocation textureLocation) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int metadataWidth = metadata.func_110474_b();
        int metadataHeight = metadata.func_110471_a();

        int frameWidth;
        int frameHeight;

        // -1 marks an unset size. Example: a 16x64 image with neither set gets 16x16 frames; with
        // only width 32 on a 64x32 image, frames are 32x32, the height falling back to the image
        // height.
        if (metadataWidth != -1) {
            frameWidth = metadataWidth;
            frameHeight = metadataHeight != -1 ? metadataHeight : imageHeight;
        } else if (metadataHeight != -1) {
            frameWidth = imageWidth;
            frameHeight = metadataHeight;
        } else {
            frameWidth = Math.min(imageWidth, imageHeight);
            frameHeight = frameWidth;
        }

        // The size checks run before the modulo, so a zero frame size never reaches it; a 16x40
        // image with 16x16 frames fails since 40 % 16 is 8.
        if (frameWidth <= 0 || frameHeight <= 0 || imageWidth % frameWidth != 0 || imageHeight % frameHeight != 0) {
            GeckoLib.LOGGER.warn("Invalid animated texture dimensions for {}: image {}x{}, frame {}x{}",
                    textureLocation, imageWidth, imageHeight, frameWidth, frameHeight);
            return null;
        }

        int columns = imageWidth / frameWidth;
        // Example: a 32x64 sheet of 16x16 frames has 2 columns and 4 rows, so frame indices 0 to 7
        // are valid.
        int availableFrames = columns * (imageHeight / frameHeight);
        List<AnimatedTextureFrame> frames = buildFrames(metadata, availableFrames, textureLocation);

        // A single frame yields null, the same result as a texture without an animation section.
        if (frames == null || frames.size() <= 1) {
            return null;
        }

        return new AnimatedTextureData(
                image,
                frameWidth,
                frameHeight,
                columns,
                frames,
                interpolate,
                textureMetadata != null && textureMetadata.func_110479_a(),
                textureMetadata != null && textureMetadata.func_110480_b()
        );
    }

    private List<AnimatedTextureFrame> buildFrames(AnimationMetadataSection metadata, int availableFrames, ResourceLocation textureLocation) {
        List<AnimatedTextureFrame> frames = new ArrayList<>();

        // With func_110473_c() at zero, every tile is played in order, each with the duration from
        // func_110469_d().
        if (metadata.func_110473_c() == 0) {
            for (int index = 0; index < availableFrames; index++) {
                frames.add(new AnimatedTextureFrame(index, metadata.func_110469_d()));
            }

            return frames;
        }

        for (int sequence = 0; sequence < metadata.func_110473_c(); sequence++) {
            int index = metadata.func_110468_c(sequence);
            int duration = metadata.func_110472_a(sequence);

            // One bad entry rejects the whole animation rather than being skipped; with 8
            // available frames, index 8 already fails.
            if (index < 0 || index >= availableFrames || duration <= 0) {
                GeckoLib.LOGGER.warn("Invalid animation frame {} for {}: index {}, time {}, available frames {}",
                        sequence, textureLocation, index, duration, availableFrames);
                return null;
            }

            frames.add(new AnimatedTextureFrame(index, duration));
        }

        return frames;
    }

    private boolean readInterpolationFlag(IResourceManager resourceManager, ResourceLocation textureLocation) {
        // The name appends ".mcmeta" to the texture location's second part, so a path ending in
        // "x.png" is looked up as "x.png.mcmeta".
        ResourceLocation metadataLocation = new ResourceLocation(textureLocation.func_110624_b(), textureLocation.func_110623_a() + ".mcmeta");

        try {
            IResource metadataResource = resourceManager.func_110536_a(metadataLocation);

            try (InputStreamReader reader = new InputStreamReader(metadataResource.func_110527_b(), StandardCharsets.UTF_8)) {
                JsonElement rootElement = new JsonParser().parse(reader);

                if (!rootElement.isJsonObject()) {
                    return false;
                }

                JsonObject animationJson = rootElement.getAsJsonObject().getAsJsonObject("animation");
                // A JSON value of the wrong type makes these getters throw, which the catch below
                // turns into false.
                return animationJson != null && animationJson.has("interpolate") && animationJson.get("interpolate").getAsBoolean();
            }
        } catch (IOException | RuntimeException exception) {
            // A missing file or malformed JSON also gives false, without logging.
            return false;
        }
    }

    private void closeResource(IResource resource) {
        try {
            resource.func_110527_b().close();
        } catch (IOException ignored) {
        }
    }
}
