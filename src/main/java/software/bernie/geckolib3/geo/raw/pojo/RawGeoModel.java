package software.bernie.geckolib3.geo.raw.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * A geometry file as read by {@link Converter}.
 */
public class RawGeoModel {
	@SerializedName("minecraft:geometry")
	public MinecraftGeometry[] minecraftGeometry;
}
