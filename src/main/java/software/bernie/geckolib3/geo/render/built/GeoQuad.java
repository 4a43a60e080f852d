package software.bernie.geckolib3.geo.render.built;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3i;

import software.bernie.geckolib3.geo.raw.pojo.FaceUv;

public class GeoQuad {
	public GeoVertex[] vertices;
	public final Vec3i normal;
	public EnumFacing direction;

	public GeoQuad(GeoVertex[] verticesIn, double[] uvCoords, double[] uvSize, FaceUv.Rotation uvRotation, float texWidth, float texHeight, Boolean mirrorIn, EnumFacing directionIn) {
		direction = directionIn;
		vertices = verticesIn;
		// These are the far UV edges, normalized by texture size. For example, uv (16, 0), size
		// (8, 8) and a 64 texture give u 0.25 and uWidth 0.375.
		float uWidth = (float) ((uvCoords[0] + uvSize[0]) / texWidth);
		float vHeight = (float) ((uvCoords[1] + uvSize[1]) / texHeight);
		float u = (float) (uvCoords[0] / texWidth);
		float v = (float) (uvCoords[1] / texHeight);
		Vec3i labelNormal = directionIn.func_176730_m();

		// A null mirror flag is treated as not mirrored.
		if (mirrorIn != null && mirrorIn) {
			// For mirrored quads the face label's normal may not match the actual winding,
			// so recompute it from the vertices.
			normal = mirroredNormal(verticesIn, labelNormal);
		} else {
			// Unmirrored faces swap the left and right U edges, so mirroring is the case that
			// keeps them in order.
			float tempWidth = uWidth;
			uWidth = u;
			u = tempWidth;
			normal = labelNormal;
		}

		// Rotation runs after the swap so it acts on the final edges. The result holds one U,V
		// pair per vertex, in vertex order.
		float[] uvs = uvRotation.rotateUvs(u, v, uWidth, vHeight);

		// vertices is the same array as verticesIn, so these writes land in the caller's array. At
		// least four vertices are required.
		vertices[0] = verticesIn[0].setTextureUV(uvs[0], uvs[1]);
		vertices[1] = verticesIn[1].setTextureUV(uvs[2], uvs[3]);
		vertices[2] = verticesIn[2].setTextureUV(uvs[4], uvs[5]);
		vertices[3] = verticesIn[3].setTextureUV(uvs[6], uvs[7]);
	}

	/**
	 * The signed dominant axis of the quad's winding normal; falls back to the label normal with
	 * its X component negated for degenerate (sub-3-vertex or zero-area) input.
	 */
	private static Vec3i mirroredNormal(GeoVertex[] verticesIn, Vec3i labelNormal) {
		// The fallback flips only X, matching a mirror across the X axis.
		Vec3i fallback = new Vec3i(-labelNormal.func_177958_n(), labelNormal.func_177956_o(), labelNormal.func_177952_p());
		if (verticesIn.length < 3) {
			return fallback;
		}
		float[] n = GeoCube.windingNormal(verticesIn);
		float ax = Math.abs(n[0]);
		float ay = Math.abs(n[1]);
		float az = Math.abs(n[2]);
		// Near-zero components are treated as a zero-area winding, which has no usable direction.
		if (ax <= 1.0e-12f && ay <= 1.0e-12f && az <= 1.0e-12f) {
			return fallback;
		}
		// Ties prefer X, then Y. For example, n = (0.2, -0.9, 0.1) gives (0, -1, 0).
		if (ax >= ay && ax >= az) {
			return new Vec3i((int) Math.signum(n[0]), 0, 0);
		}
		if (ay >= az) {
			return new Vec3i(0, (int) Math.signum(n[1]), 0);
		}
		return new Vec3i(0, 0, (int) Math.signum(n[2]));
	}
}
