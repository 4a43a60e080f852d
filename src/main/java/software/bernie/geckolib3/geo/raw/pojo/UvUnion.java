package software.bernie.geckolib3.geo.raw.pojo;

import java.util.Map;

/**
 * A cube's "uv": either box UV (the corner [u, v], boxUVCoords set) or one entry per face
 * (faceUV keyed by the face names north, south, east, west, up, down). {@link Converter} fills one of them.
 */
public class UvUnion {
	public double[] boxUVCoords;
	public Map<String, FaceUv> faceUV;
}
