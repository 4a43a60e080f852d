/*
 * Tests AnimatedTextureLoader on PNG sheets written to a temporary folder, with optional .mcmeta
 * files, read through FolderResourceManager. It covers square frames in sheet order when no size
 * or list is given, listed frames with their own times and the interpolate, blur and clamp flags,
 * null for sheets that cannot be animated or have no metadata, and an IOException for bytes that
 * are not an image.
 */
package software.bernie.geckolib3.resource.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.client.resources.FolderResourceManager;
import net.minecraft.util.ResourceLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnimatedTextureLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final AnimatedTextureLoader loader = new AnimatedTextureLoader();

	/**
	 * Writes a blank ARGB PNG of the given size under assets/test/textures, plus name.png.mcmeta
	 * when mcmeta is not null. It returns the location that FolderResourceManager maps back to
	 * that file.
	 */
	private ResourceLocation sheet(String name, int width, int height, String mcmeta) throws IOException {
		File file = new File(folder.getRoot(), "assets/test/textures/" + name + ".png");
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
		if (mcmeta != null) {
			Files.write(new File(file.getPath() + ".mcmeta").toPath(), mcmeta.getBytes(StandardCharsets.UTF_8));
		}
		return new ResourceLocation("test", "textures/" + name + ".png");
	}

	private AnimatedTextureData load(ResourceLocation location) throws IOException {
		return loader.load(new FolderResourceManager(folder.getRoot()), location);
	}

	@Test
	public void sheetWithoutSizeUsesSquareFramesInOrder() throws IOException {
		// On a 16 x 64 sheet with no width or height, the frames are 16 x 16 in one column of
		// four, each with the default time of 1.
		ResourceLocation location = sheet("plain", 16, 64, "{\"animation\": {}}");
		assertTrue(loader.hasAnimationMetadata(new FolderResourceManager(folder.getRoot()), location));
		AnimatedTextureData data = load(location);
		assertEquals(16, data.getFrameWidth());
		assertEquals(16, data.getFrameHeight());
		assertEquals(1, data.getColumns());
		assertEquals(Arrays.asList(new AnimatedTextureFrame(0, 1), new AnimatedTextureFrame(1, 1),
				new AnimatedTextureFrame(2, 1), new AnimatedTextureFrame(3, 1)), data.getFrames());
		assertFalse(data.isInterpolate() || data.isBlur() || data.isClamp());
	}

	@Test
	public void listedFramesKeepTheirTimesAndFlags() throws IOException {
		// A 32 x 64 sheet with 16 x 16 frames has 2 columns and 4 rows, so indices 0 to 7 are
		// valid. Frame 7 takes the frametime of 3 and frame 2 its own time of 5.
		AnimatedTextureData data = load(sheet("listed", 32, 64, "{\"animation\": {\"frametime\": 3, \"interpolate\": true, "
				+ "\"width\": 16, \"height\": 16, \"frames\": [7, {\"index\": 2, \"time\": 5}]}, "
				+ "\"texture\": {\"blur\": true, \"clamp\": true}}"));
		assertEquals(2, data.getColumns());
		assertEquals(Arrays.asList(new AnimatedTextureFrame(7, 3), new AnimatedTextureFrame(2, 5)), data.getFrames());
		assertTrue(data.isInterpolate() && data.isBlur() && data.isClamp());
	}

	@Test
	public void unusableAnimationsGiveNull() throws IOException {
		// 50 is not a multiple of the 16-pixel frame height, so the sheet cannot be split.
		assertNull("frames do not divide the sheet", load(sheet("uneven", 16, 50, "{\"animation\": {}}")));
		// A 16 x 32 sheet holds only frames 0 and 1, so index 2 is out of range.
		assertNull("index out of range", load(sheet("range", 16, 32, "{\"animation\": {\"frames\": [0, 2]}}")));
		// A 16 x 16 sheet holds one frame, which is not enough to animate.
		assertNull("single frame", load(sheet("single", 16, 16, "{\"animation\": {}}")));
		ResourceLocation bare = sheet("bare", 16, 32, null);
		assertNull("no metadata", load(bare));
		assertFalse(loader.hasAnimationMetadata(new FolderResourceManager(folder.getRoot()), bare));
	}

	@Test(expected = IOException.class)
	public void imageThatDoesNotDecodeThrows() throws IOException {
		ResourceLocation location = sheet("broken", 16, 32, "{\"animation\": {}}");
		// The PNG is overwritten with three bytes ImageIO cannot decode while the .mcmeta stays,
		// so the failure comes from the image read and surfaces as an IOException rather than
		// null.
		Files.write(new File(folder.getRoot(), "assets/test/textures/broken.png").toPath(), new byte[] {1, 2, 3});
		load(location);
	}
}
