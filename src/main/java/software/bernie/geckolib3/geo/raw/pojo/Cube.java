package software.bernie.geckolib3.geo.raw.pojo;

/**
 * A cube as written: origin (minimum corner), size, inflate and pivot in pixels, rotation in
 * degrees; any of them but origin, size and uv may be null.
 */
public class Cube {
	public double[] origin;
	public double[] size;
	public Double inflate;
	public Boolean mirror;
	public double[] pivot;
	public double[] rotation;
	public UvUnion uv;
}
