package software.bernie.geckolib3.geo.raw.tree;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib3.geo.raw.pojo.Bone;

/**
 * A raw bone and its child bones by name, in file order.
 */
public class RawBoneGroup {
	public final Bone selfBone;
	public final Map<String, RawBoneGroup> children = new LinkedHashMap<>();

	public RawBoneGroup(Bone bone) {
		selfBone = bone;
	}
}
