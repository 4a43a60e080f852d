package software.bernie.geckolib3.geo.raw.pojo;

/**
 * One entry of "minecraft:geometry".
 */
public class MinecraftGeometry {
	public ModelProperties description;
	public Bone[] bones;
}
