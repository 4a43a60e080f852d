package software.bernie.geckolib3.geo.raw.pojo;

/**
 * A bone as written: pivot in pixels, rotation in degrees; any of them may be null.
 */
public class Bone {
	public String name;
	public String parent;
	public double[] pivot;
	public double[] rotation;
	public Cube[] cubes;
}
