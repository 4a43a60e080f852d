package software.bernie.geckolib3.geo.raw.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * One face's entry of a per-face "uv": the corner and size of its texture area in pixels (a
 * negative size flips that axis) and its rotation.
 */
public class FaceUv {
	public double[] uv;
	@SerializedName("uv_size")
	public double[] uvSize;
	@SerializedName("uv_rotation")
	public Rotation uvRotation = Rotation.NONE;

	/**
	 * Turns a face's texture clockwise in steps of 90 degrees.
	 */
	public enum Rotation {
		NONE, R90, R180, R270;

		/**
		 * The texture coordinates of a quad's four vertices, {u0, v0, u1, v1, u2, v2, u3, v3}, from
		 * its texture area's edges. Unturned, vertex 0 takes (u, v), 1 (u2, v), 2 (u2, v2) and 3 (u, v2);
		 * each step of 90 degrees moves every vertex on to the next of these corners.
		 */
		public float[] rotateUvs(float u, float v, float u2, float v2) {
			float[] corners = {u, v, u2, v, u2, v2, u, v2};
			float[] uvs = new float[8];
			for (int i = 0; i < 4; i++) {
				int corner = (i + ordinal()) % 4;
				uvs[i * 2] = corners[corner * 2];
				uvs[i * 2 + 1] = corners[corner * 2 + 1];
			}
			return uvs;
		}

		/**
		 * The rotation of a "uv_rotation" in degrees: 0, 90, 180 or 270 (or those plus whole turns).
		 */
		public static Rotation fromValue(int degrees) {
			if (degrees % 90 != 0) {
				throw new IllegalArgumentException("uv_rotation must be a multiple of 90: " + degrees);
			}
			return values()[Math.floorMod(degrees / 90, 4)];
		}
	}
}
