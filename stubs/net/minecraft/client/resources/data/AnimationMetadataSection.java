// Stand-in for the host (Minecraft): the "animation" section of a texture's .mcmeta.
package net.minecraft.client.resources.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AnimationMetadataSection {
    private final int width;
    private final int height;
    private final int frameTime;
    private final int[] frameIndices;
    /** Each listed frame's own time, or -1 when it takes the default. */
    private final int[] frameTimes;

    public AnimationMetadataSection(int width, int height, int frameTime, int[] frameIndices, int[] frameTimes) {
        this.width = width;
        this.height = height;
        this.frameTime = frameTime;
        this.frameIndices = frameIndices;
        this.frameTimes = frameTimes;
    }

    /** frametime defaults to 1, width/height to -1; a frame is an index or {index, time}. */
    public static AnimationMetadataSection fromJson(JsonObject json) {
        int width = json.has("width") ? json.get("width").getAsInt() : -1;
        int height = json.has("height") ? json.get("height").getAsInt() : -1;
        int frameTime = json.has("frametime") ? json.get("frametime").getAsInt() : 1;
        JsonArray frames = json.has("frames") ? json.getAsJsonArray("frames") : new JsonArray();
        int[] indices = new int[frames.size()];
        int[] times = new int[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            JsonElement frame = frames.get(i);
            if (frame.isJsonObject()) {
                JsonObject object = frame.getAsJsonObject();
                indices[i] = object.get("index").getAsInt();
                times[i] = object.has("time") ? object.get("time").getAsInt() : -1;
            } else {
                indices[i] = frame.getAsInt();
                times[i] = -1;
            }
        }
        return new AnimationMetadataSection(width, height, frameTime, indices, times);
    }

    /** Frame width, -1 when unset. */
    public int func_110474_b() {
        return width;
    }

    /** Frame height, -1 when unset. */
    public int func_110471_a() {
        return height;
    }

    /** Number of listed frames, 0 when there is no list. */
    public int func_110473_c() {
        return frameIndices.length;
    }

    /** Default frame time. */
    public int func_110469_d() {
        return frameTime;
    }

    /** Index of listed frame i. */
    public int func_110468_c(int i) {
        return frameIndices[i];
    }

    /** Time of listed frame i: its own, else the default. */
    public int func_110472_a(int i) {
        return frameTimes[i] < 0 ? frameTime : frameTimes[i];
    }
}
