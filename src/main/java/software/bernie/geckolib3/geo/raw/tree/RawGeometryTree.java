package software.bernie.geckolib3.geo.raw.tree;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

import software.bernie.geckolib3.geo.raw.pojo.Bone;
import software.bernie.geckolib3.geo.raw.pojo.MinecraftGeometry;
import software.bernie.geckolib3.geo.raw.pojo.ModelProperties;
import software.bernie.geckolib3.geo.raw.pojo.RawGeoModel;

/**
 * The first geometry of a file with its bones linked into a tree by their "parent" names.
 */
public class RawGeometryTree {
	/** Bones without a parent, by name, in file order. */
	public final Map<String, RawBoneGroup> topLevelBones = new LinkedHashMap<>();
	public ModelProperties properties;

	/**
	 * A parent may be written after its children. A parent name that no bone has throws an
	 * IllegalArgumentException naming it.
	 */
	public static RawGeometryTree parseHierarchy(RawGeoModel model, ResourceLocation location) {
		MinecraftGeometry geometry = model.minecraftGeometry[0];
		RawGeometryTree tree = new RawGeometryTree();
		tree.properties = geometry.description;
		Map<String, RawBoneGroup> groups = new LinkedHashMap<>();
		for (Bone bone : geometry.bones) {
			groups.put(bone.name, new RawBoneGroup(bone));
		}
		for (RawBoneGroup group : groups.values()) {
			Bone bone = group.selfBone;
			if (bone.parent == null) {
				tree.topLevelBones.put(bone.name, group);
				continue;
			}
			RawBoneGroup parent = groups.get(bone.parent);
			if (parent == null) {
				throw new IllegalArgumentException("Bone '" + bone.name + "' of " + location + " has an unknown parent '" + bone.parent + "'");
			}
			parent.children.put(bone.name, group);
		}
		return tree;
	}
}
