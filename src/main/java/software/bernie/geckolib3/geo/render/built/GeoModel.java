package software.bernie.geckolib3.geo.render.built;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A built model: the bones without a parent, each holding its children.
 */
public class GeoModel {
	public List<GeoBone> topLevelBones = new ArrayList<>();

	/**
	 * The bone of that name at any depth (the first found, depth first in file order).
	 */
	public Optional<GeoBone> getBone(String name) {
		for (GeoBone bone : topLevelBones) {
			GeoBone found = find(bone, name);
			if (found != null) {
				return Optional.of(found);
			}
		}
		return Optional.empty();
	}

	private static GeoBone find(GeoBone bone, String name) {
		if (bone.name.equals(name)) {
			return bone;
		}
		for (GeoBone child : bone.childBones) {
			GeoBone found = find(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
