package software.bernie.geckolib3.headless;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Vector3f;

import org.junit.Test;

public class HeadlessGeoQueryTest {
	/** "arm" sits 1 block above "root", whose pivot is the origin; "side"'s pivot is 4 px along the file's x. */
	public static final String GEO = "{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{\"description\":"
			+ "{\"identifier\":\"geometry.t\",\"texture_width\":16,\"texture_height\":16},\"bones\":["
			+ "{\"name\":\"root\",\"pivot\":[0,0,0],\"cubes\":[]},"
			+ "{\"name\":\"arm\",\"parent\":\"root\",\"pivot\":[0,16,0],\"cubes\":[]},"
			+ "{\"name\":\"side\",\"pivot\":[4,0,0],\"cubes\":[]}]}]}";
	public static final String ANIM = "{\"format_version\":\"1.8.0\",\"animations\":{"
			+ "\"turn\":{\"bones\":{\"root\":{\"rotation\":{\"0.0\":[0,0,0],\"1.0\":[0,0,90]},"
			+ "\"position\":{\"0.0\":[0,0,0],\"1.0\":[16,0,0]}}}},"
			+ "\"shift\":{\"bones\":{\"root\":{\"position\":[4,0,0]}}},"
			+ "\"wave\":{\"bones\":{\"root\":{\"position\":[\"math.sin(query.anim_time * 90) * 8\",0,0]}}},"
			+ "\"tilt\":{\"bones\":{\"root\":{\"rotation\":[90,0,0]}}},"
			+ "\"ease\":{\"bones\":{\"root\":{\"position\":{\"0.5\":[0,0,\"math.abs(-4) * 2\"],\"1.5\":[0,10,0],"
			+ "\"2.5\":{\"vector\":[0,20,0],\"easing\":\"easeInQuad\"},\"3.5\":{\"vector\":[0,30,0],\"easing\":\"step\"}}}}}}}";

	private final HeadlessGeoQuery query = HeadlessGeoQuery.load(GEO, ANIM, "t");

	private static void assertAt(float x, float y, float z, Vector3f actual) {
		assertEquals(x, actual.x, 1e-4);
		assertEquals(y, actual.y, 1e-4);
		assertEquals(z, actual.z, 1e-4);
	}

	/** The root's position channel in pixels: y read back from the pivot's height, z too. */
	@Test
	public void timelineWithEasingAndMolang() {
		double[][] secondsYZ = {{0.25, 0, 8}, {1.0, 5, 4}, {2.0, 12.5, 0}, {3.0, 20, 0}, {4.0, 30, 0}};
		for (double[] c : secondsYZ) {
			Vector3f p = query.boneLocalPosition("ease", "root", c[0]);
			assertAt(0, (float) c[1] / 16, (float) c[2] / 16, p);
		}
	}

	/** A pivot and an animated position share one space, the file's mirrored in x. */
	@Test
	public void pivotAndAnimatedPositionShareTheMirroredX() {
		assertAt(-0.25F, 0, 0, query.boneLocalPosition(null, "side", 0));
		assertAt(-0.25F, 0, 0, query.boneLocalPosition("shift", "root", 0));
	}

	/** Molang reads query.anim_time as the query's seconds: sin(90) * 8 px at 1 s. */
	@Test
	public void molangReadsTheQueryTime() {
		assertAt(-0.5F, 0, 0, query.boneLocalPosition("wave", "root", 1));
	}

	/** Position moves the root by -x/16; +90 on Z turns the arm towards -X, +90 on X towards -Z. */
	@Test
	public void rotationAndPositionAtStartMiddleAndPastEnd() {
		float h = (float) Math.sqrt(0.5);
		assertAt(0, 1, 0, query.boneLocalPosition("turn", "arm", 0));
		assertAt(-0.5F - h, h, 0, query.boneLocalPosition("turn", "arm", 0.5));
		assertAt(-2, 0, 0, query.boneLocalPosition("turn", "arm", 2));
		assertAt(0, 0, -1, query.boneLocalPosition("tilt", "arm", 0));
		assertAt(0, 1, 0, query.boneLocalPosition(null, "arm", 2));
	}
}
