// Stand-in for the host (Minecraft): one resource, its stream and the metadata sections of its .mcmeta.
package net.minecraft.client.resources;

import java.io.InputStream;

public interface IResource {
    /** The resource's one stream: every call returns the same stream, opened on the first call. */
    InputStream func_110527_b();

    /** Whether a .mcmeta file lies beside the resource. */
    boolean func_110528_c();

    /** The parsed metadata section ("animation" or "texture"), or null when the .mcmeta has none. */
    <T> T func_110526_a(String section);
}
