package software.bernie.geckolib3.geo.render.built;

import javax.vecmath.Vector3f;

/**
 * One corner of a quad: a model-space position in blocks (pixels / 16) and its texture coordinates
 * (0..1 of the texture).
 */
public class GeoVertex {
	public Vector3f position;
	public float textureU;
	public float textureV;

	public GeoVertex(float x, float y, float z) {
		position = new Vector3f(x, y, z);
	}

	/**
	 * A new vertex at the same position with the given texture coordinates; this one is unchanged.
	 */
	public GeoVertex setTextureUV(float u, float v) {
		GeoVertex vertex = new GeoVertex(position.x, position.y, position.z);
		vertex.textureU = u;
		vertex.textureV = v;
		return vertex;
	}
}
