package software.bernie.geckolib3.geo.render.built;

import javax.vecmath.Vector3f;

/**
 * A built cube. Its vertices are in model space (blocks) and are not turned by the cube's own
 * rotation: the renderer turns them about {@code pivot} with {@code rotation}.
 */
public class GeoCube {
	/**
	 * NORTH, SOUTH, WEST, EAST, UP, DOWN; null where a per-face uv has no entry or the face has no
	 * area.
	 */
	public GeoQuad[] quads = new GeoQuad[6];
	/** Pixels, in model space: the file's (-x, y, z). */
	public Vector3f pivot;
	/** Radians, after the sign rule. */
	public Vector3f rotation;
	/** Pixels, as written (without inflate). */
	public Vector3f size;
	public double inflate;
	public Boolean mirror;

	/**
	 * The unit normal of the polygon's winding (Newell's method): it points toward the side from
	 * which the vertices run counter-clockwise. {0, 0, 0} when the polygon has no area.
	 */
	public static float[] windingNormal(GeoVertex[] vertices) {
		float x = 0;
		float y = 0;
		float z = 0;
		for (int i = 0; i < vertices.length; i++) {
			Vector3f a = vertices[i].position;
			Vector3f b = vertices[(i + 1) % vertices.length].position;
			x += (a.y - b.y) * (a.z + b.z);
			y += (a.z - b.z) * (a.x + b.x);
			z += (a.x - b.x) * (a.y + b.y);
		}
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		if (length == 0) {
			return new float[] {0, 0, 0};
		}
		return new float[] {x / length, y / length, z / length};
	}
}
