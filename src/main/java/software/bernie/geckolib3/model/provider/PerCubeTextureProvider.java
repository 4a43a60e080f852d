/*
 * Contract for choosing a texture for each cube of an animatable, by cube index.
 */
package software.bernie.geckolib3.model.provider;

import net.minecraft.util.ResourceLocation;

public interface PerCubeTextureProvider<T> {

	public ResourceLocation getTextureLocation(T animatable, int cubeIndex);
}
