package software.bernie.geckolib3.geo.raw.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * A geometry's "description". The texture size is in pixels; null when the file leaves it out.
 */
public class ModelProperties {
	public String identifier;
	@SerializedName("texture_width")
	public Double textureWidth;
	@SerializedName("texture_height")
	public Double textureHeight;
}
