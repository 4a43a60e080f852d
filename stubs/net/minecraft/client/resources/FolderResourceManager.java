// Stand-in for the host (Minecraft): a resource manager reading assets/<namespace>/<path> under a folder.
package net.minecraft.client.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.data.AnimationMetadataSection;
import net.minecraft.client.resources.data.TextureMetadataSection;
import net.minecraft.util.ResourceLocation;

public class FolderResourceManager implements IResourceManager {
    private final File root;

    public FolderResourceManager(File root) {
        this.root = root;
    }

    /** A missing file gives FileNotFoundException. */
    @Override
    public IResource func_110536_a(ResourceLocation location) throws IOException {
        File file = new File(root, "assets/" + location.func_110624_b() + "/" + location.func_110623_a());
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new FileResource(file, new File(file.getPath() + ".mcmeta"));
    }

    private static class FileResource implements IResource {
        private final File file;
        private final File metadataFile;
        private InputStream stream;
        private JsonObject metadata;

        FileResource(File file, File metadataFile) {
            this.file = file;
            this.metadataFile = metadataFile;
        }

        @Override
        public InputStream func_110527_b() {
            if (stream == null) {
                try {
                    stream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return stream;
        }

        @Override
        public boolean func_110528_c() {
            return metadataFile.isFile();
        }

        /** Bad JSON in the .mcmeta gives an unchecked JsonParseException. */
        @Override
        @SuppressWarnings("unchecked")
        public <T> T func_110526_a(String section) {
            if (!func_110528_c()) {
                return null;
            }
            if (metadata == null) {
                try (Reader reader = new InputStreamReader(new FileInputStream(metadataFile), StandardCharsets.UTF_8)) {
                    metadata = new JsonParser().parse(reader).getAsJsonObject();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            JsonElement json = metadata.get(section);
            // Here a section that is not a JSON object, or any section other than animation and
            // texture, gives null. Minecraft's metadata serializer throws in both cases.
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            if ("animation".equals(section)) {
                return (T) AnimationMetadataSection.fromJson(json.getAsJsonObject());
            }
            if ("texture".equals(section)) {
                return (T) TextureMetadataSection.fromJson(json.getAsJsonObject());
            }
            return null;
        }
    }
}
