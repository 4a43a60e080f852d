// Stand-in for the host (Minecraft): the "texture" section of a texture's .mcmeta (blur, clamp).
package net.minecraft.client.resources.data;

import com.google.gson.JsonObject;

public class TextureMetadataSection {
    private final boolean blur;
    private final boolean clamp;

    public TextureMetadataSection(boolean blur, boolean clamp) {
        this.blur = blur;
        this.clamp = clamp;
    }

    /** Both flags default to false. */
    public static TextureMetadataSection fromJson(JsonObject json) {
        return new TextureMetadataSection(
                json.has("blur") && json.get("blur").getAsBoolean(),
                json.has("clamp") && json.get("clamp").getAsBoolean());
    }

    public boolean func_110479_a() {
        return blur;
    }

    public boolean func_110480_b() {
        return clamp;
    }
}
