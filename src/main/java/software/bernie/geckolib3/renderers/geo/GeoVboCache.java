/*
 * Renders GeckoLib models from OpenGL buffer objects instead of per-vertex Tessellator calls,
 * keeping one ModelCache per GeoModel instance in an identity map. renderPrepared routes each
 * call. Animated models first try GpuSkinning, which uploads rest geometry once and sends bone
 * transforms to a vertex shader. Otherwise a PoseFingerprint picks one of up to eight baked
 * VboEntry buffers, or a single streaming entry rebuilt on every call once misses dominate; static
 * geometry is baked once and may be queued in InstanceBatch between a begin and an end call. tick
 * must run once per client tick so idle entries age out, clear releases every GL object, and any
 * failure in renderPrepared turns the path off so callers fall back to the Tessellator.
 */
package software.bernie.geckolib3.renderers.geo;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBDrawInstanced;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLContext;

import software.bernie.geckolib3.GeckoLib;
import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoCube;
import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.geo.render.built.GeoQuad;
import software.bernie.geckolib3.geo.render.built.GeoVertex;
import software.bernie.geckolib3.util.MatrixStack;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;

/**
 * Caches GeckoLib model geometry in VBOs, with an optional GPU-skinned path for
 * animated models and hardware instancing for repeated static models.
 * Models whose poses rarely repeat switch to a single streaming entry that is
 * re-uploaded every render until a repeating pose is detected again.
 */
public final class GeoVboCache {
    // Position (3 floats), UV (2 floats) and a packed byte normal in one int.
    private static final int BYTES_PER_VERTEX = 6 * 4;
    // Position, UV, normal, bone index and three normal-fix flag bytes plus one padding byte.
    private static final int SKINNED_BYTES_PER_VERTEX = 10 * 4;
    // Maximum number of cached poses per model.
    private static final int MAX_CACHED_POSES = 8;
    // Removes idle entries after about one minute.
    private static final int CLEAN_THRESHOLD_TICKS = 20 * 60;
    // Number of cache lookups per hit-rate evaluation.
    private static final int CACHE_EVALUATION_RENDERS = 64;
    // Miss rate at which a model switches to a single streaming entry.
    private static final int MAX_CACHE_MISSES_PERCENT = 60;
    // While streaming, the pose fingerprint is probed once every this many renders.
    private static final int STREAM_PROBE_INTERVAL = 32;

    // Ten vec4s per instance: four MVP columns, three normal-matrix columns, eye-Z row, color and lightmap.
    private static final int INSTANCE_FLOATS = 40;
    /**
     * 40 floats of 4 bytes give a 160-byte stride; drawInstanced uses it as the attribute stride
     * and divides it into 16-byte vec4 slots for the offsets of attributes 3 through 12.
     */
    private static final int INSTANCE_BYTES = INSTANCE_FLOATS * 4;
    // Attributes 0-2 are model position, UV, and model normal; 3-12 are the interleaved per-instance vectors.
    private static final int INSTANCE_ATTRIBUTE_FIRST = 3;
    /**
     * Locations 3 through 12 are used, so InstanceBatch.initialize refuses instancing when
     * GL_MAX_VERTEX_ATTRIBS is below 13 (3 plus 10).
     */
    private static final int INSTANCE_ATTRIBUTE_COUNT = 10;
    // Runs with fewer instances are drawn without the instancing shader.
    private static final int MIN_INSTANCED_BATCH_SIZE = 3;

    /**
     * Keyed by object identity, not equals, so two distinct GeoModel objects with equal contents
     * get separate caches and separate GL buffers; tick drops a model's cache once all of its
     * entries have expired.
     */
    private static final Map<GeoModel, ModelCache> MODELS = new IdentityHashMap<>();
    /**
     * Per-thread scratch objects reused on every render: capture overwrites the fingerprint and
     * each build resets the matrix stack, so values taken from them are only valid until the next
     * render on that thread.
     */
    private static final ThreadLocal<PoseFingerprint> FINGERPRINT = ThreadLocal.withInitial(PoseFingerprint::new);
    private static final ThreadLocal<MatrixStack> MATRIX_STACK = ThreadLocal.withInitial(MatrixStack::new);
    /**
     * Sixteen ints because glGetInteger may write several values for some queries; getGlInteger
     * and getIndexedGlInteger only read element 0.
     */
    private static final ThreadLocal<IntBuffer> GL_INTEGER_BUFFER = ThreadLocal.withInitial(() -> BufferUtils.createIntBuffer(16));
    /**
     * One batch and one skinning program serve every model and renderer; their GL objects are
     * created lazily on first use and destroyed by clear.
     */
    private static final InstanceBatch INSTANCE_BATCH = new InstanceBatch();
    private static final GpuSkinning GPU_SKINNING = new GpuSkinning();
    // Resolves once per concrete renderer class whether the two replaced geometry hooks keep their defaults.
    private static final ClassValue<Boolean> DEFAULT_GEOMETRY = new ClassValue<Boolean>() {
        // getMethod also finds inherited interface default methods, so the declaring class is
        // IGeoRenderer exactly when the renderer class neither declares nor inherits an override
        // of the hook. ClassValue caches the answer per class, so the reflection runs once per
        // renderer type.
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("renderRecursively", Tessellator.class, GeoBone.class, float.class, float.class, float.class, float.class).getDeclaringClass() == IGeoRenderer.class
                        && type.getMethod("renderCube", Tessellator.class, GeoCube.class, float.class, float.class, float.class, float.class).getDeclaringClass() == IGeoRenderer.class;
            } catch (ReflectiveOperationException ignored) {
                // A missing or inaccessible method counts as overridden, which makes canRender
                // false and keeps that renderer on the Tessellator path.
                return false;
            }
        }
    };
    // Instancing requires renderEarly, renderLate and renderAfter to keep their default implementations.
    private static final ClassValue<Boolean> DEFAULT_INSTANCE_CALLBACKS = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // Any override of one of the three hooks makes static entries draw at once instead
                // of being queued, since queued instances are only drawn later during a flush.
                return isDefaultCallback(type, "renderEarly") && isDefaultCallback(type, "renderLate")
                        && isDefaultCallback(type, "renderAfter");
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
        // Looks up the hook by its six-parameter signature: an Object followed by five floats.
        private boolean isDefaultCallback(Class<?> type, String name) throws ReflectiveOperationException {
            return type.getMethod(name, Object.class, float.class, float.class, float.class, float.class, float.class)
                    .getDeclaringClass() == IGeoRenderer.class;
        }
    };
    // Overridden renderEarly or renderLate hooks require the full canRender check.
    private static final ClassValue<Boolean> DEFAULT_PRE_VBO_CALLBACKS = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // renderAfter is not part of this check, so a renderer that overrides only
                // renderAfter still gets the shortcut in renderPrechecked.
                return isDefaultCallback(type, "renderEarly") && isDefaultCallback(type, "renderLate");
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
        private boolean isDefaultCallback(Class<?> type, String name) throws ReflectiveOperationException {
            return type.getMethod(name, Object.class, float.class, float.class, float.class, float.class, float.class)
                    .getDeclaringClass() == IGeoRenderer.class;
        }
    };
    /**
     * Set by the first exception in renderPrepared; nothing in this class sets it back, so VBO
     * rendering stays off from then on, even after clear.
     */
    private static boolean disabled;
    /**
     * Keeps the fallback warning to a single log line however many renders fail.
     */
    private static boolean failureReported;
    /**
     * Incremented on every CPU-path render and stamped into lastUsedOrder; acquire evicts the
     * entry with the smallest stamp, giving least-recently-used replacement.
     */
    private static long usageCounter;
    /**
     * Advanced only by tick; entries stamp it on use, removeExpired compares against it, and
     * SkinnedVboEntry uses it to compare geometry at most once per tick.
     */
    private static int clientTick;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private GeoVboCache() {}

    /** Starts an instanced batch; nested calls are counted and only the outermost end flushes. */
    public static boolean beginInstancedBatch() {
        // Returns false when instancing cannot start (no usable shader, another program bound, or
        // a texture unit other than 0 active); static renders then draw immediately.
        return INSTANCE_BATCH.begin();
    }

    public static void endInstancedBatch() {
        INSTANCE_BATCH.end();
    }

    /**
     * True between the outermost begin and its matching end; renderPrepared and GpuSkinning flush
     * pending runs before any immediate draw while this holds.
     */
    public static boolean isInstancedBatchActive() {
        return INSTANCE_BATCH.isActive();
    }

    /** Block renderers share the same instanced batch. */
    static boolean beginBlockInstancedBatch() {
        // Shares the nesting depth with beginInstancedBatch, so a block batch started inside an
        // entity batch only increments the depth.
        return INSTANCE_BATCH.beginBlockBatch();
    }

    static void endBlockInstancedBatch() {
        INSTANCE_BATCH.endBlockBatch();
    }

    public static boolean canRender(IGeoRenderer<?> renderer) {
        // The cheap flag and the cached class check come first so the GL queries run only when
        // they can matter. A nonzero GL_LIST_INDEX means a display list is being compiled, and the
        // VBO path is refused in that state.
        return !disabled && DEFAULT_GEOMETRY.get(renderer.getClass()) && isSupported()
                && getGlInteger(GL11.GL_LIST_INDEX) == 0;
    }

    private static int getGlInteger(int property) {
        // clear rewinds the shared buffer so glGetInteger writes from index 0; the value must be
        // read before any other call reuses the buffer on this thread.
        final IntBuffer value = GL_INTEGER_BUFFER.get();
        value.clear();
        GL11.glGetInteger(property, value);
        return value.get(0);
    }

    /**
     * Queries one indexed binding point, used to save and restore the uniform buffer attached to
     * BONE_BLOCK_BINDING.
     */
    private static int getIndexedGlInteger(int property, int index) {
        final IntBuffer value = GL_INTEGER_BUFFER.get();
        value.clear();
        GL30.glGetInteger(property, index, value);
        return value.get(0);
    }

    public static boolean render(IGeoRenderer<?> renderer, GeoModel model, float red, float green, float blue, float alpha) {
        // Treats the model as animated, so GPU skinning and pose caching are tried and the
        // instanced batch is never used.
        return render(renderer, model, red, green, blue, alpha, false);
    }

    /**
     * Renders the model's current pose through a VBO.
     *
     * <p>Returns false when the caller must fall back to Tessellator rendering.
     * Static geometry is uploaded once and may be drawn through the instanced batch.</p>
     */
    public static boolean render(IGeoRenderer<?> renderer, GeoModel model, float red, float green, float blue, float alpha,
            boolean staticGeometry) {
        // canRender must pass before renderPrepared touches any GL state; a false result leaves
        // the caller to draw with the Tessellator.
        if (!canRender(renderer)) return false;
        return renderPrepared(renderer, model, red, green, blue, alpha, staticGeometry);
    }

    /**
     * Variant for call sites which have already evaluated canRender.
     *
     * <p>When the renderer keeps the default renderEarly and renderLate hooks, the
     * display-list state query is skipped; otherwise the full check is repeated.</p>
     */
    static boolean renderPrechecked(IGeoRenderer<?> renderer, GeoModel model, float red, float green,
            float blue, float alpha, boolean staticGeometry) {
        // Renderers with overridden renderEarly or renderLate take the full route through render,
        // which repeats canRender including the GL_LIST_INDEX query.
        if (!DEFAULT_PRE_VBO_CALLBACKS.get(renderer.getClass())) {
            return render(renderer, model, red, green, blue, alpha, staticGeometry);
        }
        // Same checks as canRender without the display-list query.
        if (disabled || !DEFAULT_GEOMETRY.get(renderer.getClass()) || !isSupported()) {
            return false;
        }
        return renderPrepared(renderer, model, red, green, blue, alpha, staticGeometry);
    }

    private static boolean renderPrepared(IGeoRenderer<?> renderer, GeoModel model,
            float red, float green, float blue, float alpha, boolean staticGeometry) {
        try {
            // The first render of a model creates its cache; later renders reuse it until tick
            // removes it after all its entries expire.
            final ModelCache modelCache = MODELS.computeIfAbsent(model, ignored -> new ModelCache());
            // Static geometry skips skinning so it can share one baked entry and be queued for
            // instancing. When skinning returns false (unavailable, too many bones, a program
            // already bound, or another texture unit active) the CPU-baked path below runs.
            if (!staticGeometry && GPU_SKINNING.render(modelCache, model, red, green, blue, alpha)) {
                return true;
            }
            // cacheEvaluated marks renders that went through a fingerprint lookup; only those feed
            // the hit-rate statistics.
            boolean cacheHit = false;
            boolean cacheEvaluated = false;
            VboEntry entry;
            if (staticGeometry) {
                entry = modelCache.staticEntry();
                // Static geometry is baked once with no fingerprint; later bone changes do not
                // reach it until the entry expires or clear runs.
                if (!entry.isUploaded()) entry.upload(model, null);
            } else if (modelCache.isStreaming()) {
                entry = modelCache.streamingEntry();
                // The streaming entry is rebuilt and re-uploaded on every call, so it is always
                // current without any fingerprint comparison.
                entry.upload(model, null);
                // Only every STREAM_PROBE_INTERVAL-th streaming render pays for a fingerprint
                // capture; probe leaves streaming when two consecutive probes see identical poses.
                if (modelCache.shouldProbe()) {
                    final PoseFingerprint fingerprint = FINGERPRINT.get();
                    fingerprint.capture(model);
                    modelCache.probe(fingerprint);
                }
            } else {
                cacheEvaluated = true;
                final PoseFingerprint fingerprint = FINGERPRINT.get();
                fingerprint.capture(model);
                // A hit reuses the baked buffer with no upload; a miss takes a free slot or the
                // least-recently-used entry, rebuilds it and stores this fingerprint in it.
                entry = modelCache.find(fingerprint);
                cacheHit = entry != null;
                if (entry == null) {
                    entry = modelCache.acquire();
                    entry.upload(model, fingerprint);
                }
            }
            // lastUsedTick drives expiry in removeExpired; lastUsedOrder drives eviction order in
            // acquire.
            entry.lastUsedTick = clientTick;
            entry.lastUsedOrder = ++usageCounter;
            // Only static, single-command, depth-writing entries from renderers with default
            // callbacks are queued; enqueue itself returns false when no batch is active or
            // instancing is unavailable, and each of these cases draws at once.
            if (!staticGeometry || !entry.isInstanceSafe() || !DEFAULT_INSTANCE_CALLBACKS.get(renderer.getClass())
                    || !INSTANCE_BATCH.enqueue(entry, red, green, blue, alpha)) {
                // Flush queued instances before changing shader state for an immediate draw.
                if (INSTANCE_BATCH.isActive()) INSTANCE_BATCH.flushPending();
                // Draws with fixed-function client arrays; queued instances were flushed first so
                // output order matches submission order.
                entry.draw(red, green, blue, alpha);
            }
            // Recorded after drawing, so a switch to streaming only affects the next render.
            if (cacheEvaluated) modelCache.recordLookup(cacheHit);
            return true;
        } catch (Throwable throwable) {
            // Any Throwable turns off the whole VBO path and frees every cached GL object; this
            // call also returns false, so the caller draws this frame with the Tessellator.
            disabled = true;
            clear();
            if (!failureReported) {
                failureReported = true;
                GeckoLib.LOGGER.warn("VBO rendering failed; falling back to Tessellator rendering", throwable);
            }
            return false;
        }
    }

    /** Releases idle client entries and their GPU allocations. */
    public static void tick() {
        // Each call advances the tick counter that expiry compares against, so the caller must
        // invoke it once per client tick; a model's cache leaves MODELS as soon as it holds no
        // entries.
        clientTick++;
        // Removal goes through the iterator so the map is not modified behind the loop.
        final Iterator<ModelCache> iterator = MODELS.values().iterator();
        while (iterator.hasNext()) {
            final ModelCache cache = iterator.next();
            cache.removeExpired();
            if (cache.isEmpty()) iterator.remove();
        }
    }

    /** Deletes all cached client resources. */
    public static void clear() {
        // Each release is wrapped separately so a failure in one part still lets the rest be
        // deleted and MODELS be cleared.
        try {
            GPU_SKINNING.delete();
        } catch (Throwable ignored) {
        }
        try {
            INSTANCE_BATCH.delete();
        } catch (Throwable ignored) {
        }
        for (ModelCache cache : MODELS.values()) {
            try {
                cache.delete();
            } catch (Throwable ignored) {
            }
        }
        // After this the next render creates fresh caches and, through lazy initialize, fresh
        // shader programs.
        MODELS.clear();
    }

    private static boolean isSupported() {
        // OpenGL 1.5 provides the buffer-object calls in GL15 that every path here uses.
        try {
            // getCapabilities throws a RuntimeException when no context is current on this
            // thread, and that is treated as unsupported.
            return GLContext.getCapabilities().OpenGL15;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Writes interleaved geometry whose coordinates are already model-space.
     */
    private static void buildGeometry(VboEntry entry, GeoModel model) {
        // The stack starts from reset so the walk produces model-space positions independent of
        // any earlier use on this thread.
        final MatrixStack matrices = MATRIX_STACK.get();
        matrices.reset();
        // beginBuild clears the staging buffer and draw commands; finishBuild flips it so upload
        // sends exactly the bytes written.
        entry.beginBuild();
        for (int i = 0, boneCount = model.topLevelBones.size(); i < boneCount; i++) {
            buildBone(entry, matrices, model.topLevelBones.get(i));
        }
        entry.finishBuild();
    }

    private static void buildBone(VboEntry entry, MatrixStack matrices, GeoBone bone) {
        // Bone transform order is translate, move to pivot, rotate, scale, move back; push and pop
        // confine it to this bone and its descendants, so each sibling starts from the parent's
        // matrix.
        matrices.push();
        matrices.translate(bone);
        matrices.moveToPivot(bone);
        matrices.rotate(bone);
        matrices.scale(bone);
        matrices.moveBackFromPivot(bone);

        // A hidden bone contributes no cubes and its child bones are not visited either, so the
        // whole subtree is absent from the baked geometry.
        if (!bone.isHidden) {
            final String name = bone.getName();
            // Bones whose names start with "OP" are baked with depth writes off for their own
            // cubes only; each child bone evaluates its own name.
            final boolean disableDepthWrite = name != null && name.length() >= 2
                    && name.charAt(0) == 'O' && name.charAt(1) == 'P';

            for (int i = 0, cubeCount = bone.childCubes.size(); i < cubeCount; i++) {
                buildCube(entry, matrices, bone.childCubes.get(i), !disableDepthWrite);
            }
            for (int i = 0, childCount = bone.childBones.size(); i < childCount; i++) {
                buildBone(entry, matrices, bone.childBones.get(i));
            }
        }

        matrices.pop();
    }

    private static void buildCube(VboEntry entry, MatrixStack matrices, GeoCube cube, boolean depthWrite) {
        // The cube's own rotation is applied around its pivot only when some angle is nonzero, and
        // popped after its quads.
        final boolean rotated = cube.rotation.x != 0 || cube.rotation.y != 0 || cube.rotation.z != 0;
        if (rotated) {
            matrices.push();
            matrices.moveToPivot(cube);
            matrices.rotate(cube);
            matrices.moveBackFromPivot(cube);
        }
        // Both matrices are taken after the optional cube rotation, so they carry every ancestor
        // bone transform plus this cube's rotation.
        final Matrix4f modelMatrix = matrices.getModelMatrix();
        final Matrix3f normalMatrix = matrices.getNormalMatrix();
        // A sign flag is set when the cube has zero size on one of the other two axes. Example:
        // size (4, 0, 4) sets fixNX and fixNZ but not fixNY, so negative x and z normal components
        // are flipped positive while y keeps its sign.
        final boolean fixNX = cube.size.y == 0 || cube.size.z == 0;
        final boolean fixNY = cube.size.x == 0 || cube.size.z == 0;
        final boolean fixNZ = cube.size.x == 0 || cube.size.y == 0;

        for (GeoQuad quad : cube.quads) {
            // Null entries in the quad array are skipped and produce no vertices.
            if (quad == null) continue;
            // The quad normal is read through func_177958_n, func_177956_o and func_177952_p and
            // transformed once per quad, since every vertex of the quad shares it.
            final float inx = quad.normal.func_177958_n();
            final float iny = quad.normal.func_177956_o();
            final float inz = quad.normal.func_177952_p();
            float nx = normalMatrix.m00 * inx + normalMatrix.m01 * iny + normalMatrix.m02 * inz;
            float ny = normalMatrix.m10 * inx + normalMatrix.m11 * iny + normalMatrix.m12 * inz;
            float nz = normalMatrix.m20 * inx + normalMatrix.m21 * iny + normalMatrix.m22 * inz;
            // The sign flips come after the transform so they act on the final model-space
            // direction.
            if (fixNX && nx < 0) nx = -nx;
            if (fixNY && ny < 0) ny = -ny;
            if (fixNZ && nz < 0) nz = -nz;
            // Packed once per quad and written with every vertex of that quad.
            final int packedNormal = packNormal(nx, ny, nz);

            for (GeoVertex vertex : quad.vertices) {
                final float vx = vertex.position.x;
                final float vy = vertex.position.y;
                final float vz = vertex.position.z;
                // Affine transform using the matrix's translation column; the bottom row is not
                // read.
                final float px = modelMatrix.m00 * vx + modelMatrix.m01 * vy + modelMatrix.m02 * vz + modelMatrix.m03;
                final float py = modelMatrix.m10 * vx + modelMatrix.m11 * vy + modelMatrix.m12 * vz + modelMatrix.m13;
                final float pz = modelMatrix.m20 * vx + modelMatrix.m21 * vy + modelMatrix.m22 * vz + modelMatrix.m23;
                // Vertices are written in model space; the current model-view matrix is applied at
                // draw time.
                entry.vertex(depthWrite, px, py, pz, vertex.textureU, vertex.textureV, packedNormal);
            }
        }
        if (rotated) matrices.pop();
    }

    /**
     * Packs a normal into the low three bytes of an int: x in bits 0-7, y in bits 8-15, z in bits
     * 16-23, with the top byte zero.
     */
    private static int packNormal(float x, float y, float z) {
        // A bone scaled below 1 lengthens the normal past what a byte holds, so it is shortened to
        // length 1 first; a shorter normal is kept as it is, as the Tessellator path draws it.
        final float length = (float) Math.sqrt(x * x + y * y + z * z);
        // Example: a bone scaled to 0.5 doubles a transformed unit normal to (0, 2, 0); the length
        // of 2 is divided out to give (0, 1, 0), so ny is 127 and the packed value is 127 << 8 =
        // 32512.
        if (length > 1.0F) {
            x /= length;
            y /= length;
            z /= length;
        }
        // Each component is scaled by 127 and truncated toward zero; -1 becomes byte -127, which
        // masks to 0x81 = 129 in its slot.
        final byte nx = (byte) (x * 127);
        final byte ny = (byte) (y * 127);
        final byte nz = (byte) (z * 127);
        // The masks stop negative bytes from sign-extending into the higher slots.
        return (nx & 0xFF) | ((ny & 0xFF) << 8) | ((nz & 0xFF) << 16);
    }

    /**
     * Optional GPU-skinned path: the rest geometry is uploaded once and the live
     * bone transforms are passed to a vertex shader as uniforms or a uniform buffer.
     */
    private static final class GpuSkinning {
        /**
         * Upper bound for the plain uniform-array shader; the uniform-buffer shader may go up to
         * MAX_UBO_BONES.
         */
        private static final int MAX_REQUESTED_BONES = 128;
        private static final int MAX_UBO_BONES = 512;
        /**
         * With less than 16 bones of capacity no shader is built and skinning is given up.
         */
        private static final int MIN_GPU_BONES = 16;
        /**
         * Vertex attributes 0-4: position, UV, normal, bone index and the three sign flags.
         */
        private static final int REQUIRED_ATTRIBUTES = 5;
        /**
         * std140 size of one BoneTransform: 16 floats for the mat4, 12 for the mat3 stored as
         * three padded columns, and 4 for the visibility float and its padding.
         */
        private static final int BONE_BLOCK_FLOATS = 32;
        private static final int BONE_BLOCK_BINDING = 0;

        /**
         * Zero until initialize succeeds; a nonzero value signals that every other field here is
         * set up.
         */
        private int program;
        /**
         * Capacity the linked shader was built for; SkinnedVboEntry.prepare rejects models with
         * more bones, which then use the CPU path.
         */
        private int maxBones;
        private int boneMatricesUniform;
        private int boneNormalMatricesUniform;
        private int boneVisibilityUniform;
        private int colorUniform;
        private int lightmapUniform;
        private int lightingUniform;
        private int fogUniform;
        private FloatBuffer boneMatrices;
        private FloatBuffer boneNormalMatrices;
        private FloatBuffer boneVisibility;
        /**
         * std140 staging buffer, allocated only in uniform-buffer mode.
         */
        private FloatBuffer boneBlock;
        private int boneBufferId;
        /**
         * Chooses between the uniform-buffer shader, drawn through a vertex array object, and the
         * uniform-array shader, drawn with client attribute state pushed and popped.
         */
        private boolean uniformBuffer;
        /**
         * Latched after any failure so later renders return false at once; only delete clears it.
         */
        private boolean unavailable;
        private boolean failureReported;

        /**
         * Uploads the live bone pose and draws the skinned entry.
         * Returns false when the caller should use the normal CPU-skinned VBO draw.
         */
        private boolean render(ModelCache cache, GeoModel model, float red, float green, float blue, float alpha) {
            // The first call builds the shader; afterwards initialize returns at once because
            // program is nonzero.
            if (unavailable || !initialize()) return false;
            // Skip when another shader program is bound or a texture unit other than 0 is active.
            if (GeoVboCache.getGlInteger(GL20.GL_CURRENT_PROGRAM) != 0
                    || GeoVboCache.getGlInteger(GL13.GL_ACTIVE_TEXTURE) != GL13.GL_TEXTURE0) return false;
            try {
                // The entry is stamped before prepare, so it counts as used even when prepare
                // returns false and the CPU path draws instead.
                final SkinnedVboEntry entry = cache.skinnedEntry();
                entry.lastUsedTick = clientTick;
                // prepare rebuilds the rest geometry when the bone or cube layout changed; false
                // means the model needs more bones than maxBones.
                if (!entry.prepare(model, maxBones)) return false;
                // Fills the client-side buffers only; nothing reaches the GPU until draw.
                entry.writePose(model, boneMatrices, boneNormalMatrices, boneVisibility);
                // Batched static entities must be flushed before uploading this independent pose's uniforms.
                if (GeoVboCache.INSTANCE_BATCH.isActive()) GeoVboCache.INSTANCE_BATCH.flushPending();
                draw(entry, red, green, blue, alpha);
                return true;
            } catch (Throwable throwable) {
                // A failure here disables skinning alone; returning false instead of rethrowing
                // lets rendering go on through the CPU-baked entries.
                unavailable = true;
                if (!failureReported) {
                    failureReported = true;
                    GeckoLib.LOGGER.warn("GPU-skinned VBO rendering failed; using CPU VBO rendering", throwable);
                }
                deleteObjects();
                return false;
            }
        }

        private boolean initialize() {
            // Initialization runs once; unavailable prevents retries after a failure.
            if (program != 0) return true;
            try {
                final ContextCapabilities capabilities = GLContext.getCapabilities();
                // Five generic attributes are needed for the skinned vertex layout.
                if (!capabilities.OpenGL20 || GeoVboCache.getGlInteger(GL20.GL_MAX_VERTEX_ATTRIBS) < REQUIRED_ATTRIBUTES) {
                    unavailable = true;
                    return false;
                }
                Throwable lastFailure = null;
                // Prefer a uniform buffer for the bone transforms when available.
                if (capabilities.OpenGL31) {
                    try {
                        // Example: a 16384-byte block limit fits 16384 / 128 = 128 bones; a
                        // 131072-byte limit would give 1024, which MAX_UBO_BONES caps at 512.
                        final int blockSize = GeoVboCache.getGlInteger(GL31.GL_MAX_UNIFORM_BLOCK_SIZE);
                        final int uboBones = Math.min(MAX_UBO_BONES,
                                blockSize / (BONE_BLOCK_FLOATS * Float.BYTES));
                        if (uboBones >= MIN_GPU_BONES) {
                            program = createProgram(uboBones, true);
                            maxBones = uboBones;
                            uniformBuffer = true;
                            // The block index is looked up in the linked program and tied to
                            // binding point 0, where draw attaches the bone buffer.
                            final int blockIndex = GL31.glGetUniformBlockIndex(program, "BoneTransforms");
                            if (blockIndex < 0) throw new IllegalStateException("GPU skinning shader lost its bone uniform block");
                            GL31.glUniformBlockBinding(program, blockIndex, BONE_BLOCK_BINDING);
                            boneBufferId = GL15.glGenBuffers();
                            // The previous uniform-buffer binding is restored so allocating the
                            // storage leaves outside GL state as it was.
                            final int previousBuffer = GeoVboCache.getGlInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
                            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, boneBufferId);
                            try {
                                // Storage for maxBones entries is reserved up front;
                                // uploadBoneBlock orphans and refills it on each draw.
                                GL15.glBufferData(GL31.GL_UNIFORM_BUFFER,
                                        maxBones * (long) BONE_BLOCK_FLOATS * Float.BYTES, GL15.GL_STREAM_DRAW);
                            } finally {
                                GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, previousBuffer);
                            }
                            boneBlock = BufferUtils.createFloatBuffer(maxBones * BONE_BLOCK_FLOATS);
                        }
                    } catch (Throwable throwable) {
                        // Any failure in the uniform-buffer attempt deletes what it created and
                        // falls through to the uniform-array shader, keeping the failure for the
                        // final report.
                        lastFailure = throwable;
                        if (program != 0) {
                            GL20.glDeleteProgram(program);
                            program = 0;
                        }
                        if (boneBufferId != 0) {
                            GL15.glDeleteBuffers(boneBufferId);
                            boneBufferId = 0;
                        }
                        boneBlock = null;
                        uniformBuffer = false;
                    }
                }
                if (program == 0) {
                    final int uniformComponents = GeoVboCache.getGlInteger(GL20.GL_MAX_VERTEX_UNIFORM_COMPONENTS);
                    // Reserves 256 components for other uniforms and budgets 32 per bone, while a
                    // bone uses 16 + 9 + 1 = 26. Example: 4096 components give (4096 - 256) / 32 =
                    // 120 bones, 1024 give 24, and anything below 768 gives fewer than 16, so
                    // skinning is skipped.
                    int candidateBones = Math.min(MAX_REQUESTED_BONES, Math.max(0, (uniformComponents - 256) / 32));
                    // Halve the bone count until a shader compiles and links.
                    while (candidateBones >= MIN_GPU_BONES) {
                        try {
                            program = createProgram(candidateBones, false);
                            maxBones = candidateBones;
                            uniformBuffer = false;
                            break;
                        } catch (Throwable throwable) {
                            // Keep the last failure for the final report.
                            lastFailure = throwable;
                            if (program != 0) {
                                GL20.glDeleteProgram(program);
                                program = 0;
                            }
                            candidateBones /= 2;
                        }
                    }
                }
                // lastFailure, if any, becomes the cause so the log shows why the last attempt
                // failed.
                if (program == 0) throw new IllegalStateException("No usable GPU bone uniform capacity", lastFailure);
                if (!uniformBuffer) {
                    // Array uniforms are located by their first element; a negative location means
                    // the linker removed the uniform, and that is treated as fatal.
                    boneMatricesUniform = GL20.glGetUniformLocation(program, "boneMatrices[0]");
                    boneNormalMatricesUniform = GL20.glGetUniformLocation(program, "boneNormalMatrices[0]");
                    boneVisibilityUniform = GL20.glGetUniformLocation(program, "boneVisibility[0]");
                    if (boneMatricesUniform < 0 || boneNormalMatricesUniform < 0 || boneVisibilityUniform < 0) {
                        throw new IllegalStateException("GPU skinning shader lost a required bone uniform");
                    }
                }
                // These four uniforms are needed in both modes.
                colorUniform = GL20.glGetUniformLocation(program, "renderColor");
                lightmapUniform = GL20.glGetUniformLocation(program, "lightmapCoords");
                lightingUniform = GL20.glGetUniformLocation(program, "lightingEnabled");
                fogUniform = GL20.glGetUniformLocation(program, "fogEnabled");
                if (colorUniform < 0 || lightmapUniform < 0 || lightingUniform < 0 || fogUniform < 0) {
                    throw new IllegalStateException("GPU skinning shader lost a required uniform");
                }
                // Client-side pose buffers sized to capacity: 16 floats per bone for matrices, 9
                // for normal matrices and 1 for visibility.
                boneMatrices = BufferUtils.createFloatBuffer(maxBones * 16);
                boneNormalMatrices = BufferUtils.createFloatBuffer(maxBones * 9);
                boneVisibility = BufferUtils.createFloatBuffer(maxBones);
                return true;
            } catch (Throwable throwable) {
                unavailable = true;
                if (!failureReported) {
                    failureReported = true;
                    GeckoLib.LOGGER.warn("GPU skinning is unavailable; using CPU VBO rendering", throwable);
                }
                deleteObjects();
                return false;
            }
        }

        private int createProgram(int boneCount, boolean useUniformBuffer) {
            // The shader object is deleted in finally in every outcome; once linked, the program
            // keeps what it needs.
            final int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            int shaderProgram = 0;
            try {
                GL20.glShaderSource(shader, createVertexShader(boneCount, useUniformBuffer));
                GL20.glCompileShader(shader);
                if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                    throw new IllegalStateException("Could not compile GeckoLib GPU skinning shader: "
                            + GL20.glGetShaderInfoLog(shader, 4096));
                }
                shaderProgram = GL20.glCreateProgram();
                GL20.glAttachShader(shaderProgram, shader);
                // Attribute locations must be bound before linking; they fix the 0-4 layout that
                // SkinnedVboEntry's pointers assume.
                GL20.glBindAttribLocation(shaderProgram, 0, "vertexPosition");
                GL20.glBindAttribLocation(shaderProgram, 1, "vertexUv");
                GL20.glBindAttribLocation(shaderProgram, 2, "vertexNormal");
                GL20.glBindAttribLocation(shaderProgram, 3, "vertexBone");
                GL20.glBindAttribLocation(shaderProgram, 4, "normalFix");
                GL20.glLinkProgram(shaderProgram);
                if (GL20.glGetProgrami(shaderProgram, GL20.GL_LINK_STATUS) == 0) {
                    throw new IllegalStateException("Could not link GeckoLib GPU skinning shader: "
                            + GL20.glGetProgramInfoLog(shaderProgram, 4096));
                }
                return shaderProgram;
            } catch (RuntimeException | Error throwable) {
                if (shaderProgram != 0) GL20.glDeleteProgram(shaderProgram);
                throw throwable;
            } finally {
                GL20.glDeleteShader(shader);
            }
        }

        /**
         * Builds the GLSL 1.20 source with the bone array length spliced in, in one of two forms.
         */
        private String createVertexShader(int boneCount, boolean useUniformBuffer) {
            final String boneDeclarations;
            final String boneAccess;
            if (useUniformBuffer) {
                // std140 stores a mat4, a mat3 padded to three vec4s, and one padded enable flag: 32 floats per bone.
                boneDeclarations = "#extension GL_ARB_uniform_buffer_object : require\n"
                        + "struct BoneTransform { mat4 model; mat3 normal; float visible; };\n"
                        + "layout(std140) uniform BoneTransforms { BoneTransform bones[" + boneCount + "]; };\n";
                boneAccess = "    mat4 boneMatrix = bones[bone].model;\n"
                        + "    mat3 boneNormalMatrix = bones[bone].normal;\n"
                        + "    float visible = bones[bone].visible;\n";
            } else {
                boneDeclarations = "uniform mat4 boneMatrices[" + boneCount + "];\n"
                        + "uniform mat3 boneNormalMatrices[" + boneCount + "];\n"
                        + "uniform float boneVisibility[" + boneCount + "];\n";
                boneAccess = "    mat4 boneMatrix = boneMatrices[bone];\n"
                        + "    mat3 boneNormalMatrix = boneNormalMatrices[bone];\n"
                        + "    float visible = boneVisibility[bone];\n";
            }
            // The shader reads fixed-function built-ins (matrices, texture matrices, light
            // sources, light model), so it follows the current GL state. A hidden bone sends every
            // vertex to (2, 2, 2, 1), outside the clip volume, so its quads draw nothing. The bone
            // index arrives as a float and is rounded by adding 0.5; the sign flags act after the
            // bone normal matrix.
            return "#version 120\n"
                    + boneDeclarations
                    + "attribute vec3 vertexPosition;\nattribute vec2 vertexUv;\nattribute vec3 vertexNormal;\n"
                    + "attribute float vertexBone;\nattribute vec3 normalFix;\n"
                    + "uniform vec4 renderColor;\nuniform vec2 lightmapCoords;\n"
                    + "uniform int lightingEnabled;\nuniform int fogEnabled;\n"
                    + "void main() {\n"
                    + "    int bone = int(vertexBone + 0.5);\n"
                    + boneAccess
                    + "    vec4 position = boneMatrix * vec4(vertexPosition, 1.0);\n"
                    + "    if (visible < 0.5) {\n"
                    + "        gl_Position = vec4(2.0, 2.0, 2.0, 1.0);\n"
                    + "        gl_FrontColor = vec4(0.0);\n"
                    + "        gl_BackColor = vec4(0.0);\n"
                    + "        return;\n"
                    + "    }\n"
                    + "    gl_Position = gl_ModelViewProjectionMatrix * position;\n"
                    + "    gl_TexCoord[0] = gl_TextureMatrix[0] * vec4(vertexUv, 0.0, 1.0);\n"
                    + "    gl_TexCoord[1] = gl_TextureMatrix[1] * vec4(lightmapCoords, 0.0, 1.0);\n"
                    + "    vec3 objectNormal = boneNormalMatrix * vertexNormal;\n"
                    + "    if (normalFix.x > 0.5 && objectNormal.x < 0.0) objectNormal.x = -objectNormal.x;\n"
                    + "    if (normalFix.y > 0.5 && objectNormal.y < 0.0) objectNormal.y = -objectNormal.y;\n"
                    + "    if (normalFix.z > 0.5 && objectNormal.z < 0.0) objectNormal.z = -objectNormal.z;\n"
                    + "    vec4 color = renderColor;\n"
                    + "    if (lightingEnabled != 0) {\n"
                    + "        vec3 normal = normalize(gl_NormalMatrix * objectNormal);\n"
                    + "        vec4 light = gl_LightModel.ambient * renderColor;\n"
                    + "        float diffuse0 = max(dot(normal, normalize(gl_LightSource[0].position.xyz)), 0.0);\n"
                    + "        float diffuse1 = max(dot(normal, normalize(gl_LightSource[1].position.xyz)), 0.0);\n"
                    + "        light += gl_LightSource[0].ambient * renderColor;\n"
                    + "        light += gl_LightSource[0].diffuse * renderColor * diffuse0;\n"
                    + "        light += gl_LightSource[1].ambient * renderColor;\n"
                    + "        light += gl_LightSource[1].diffuse * renderColor * diffuse1;\n"
                    + "        light.a = renderColor.a;\n"
                    + "        color = clamp(light, 0.0, 1.0);\n"
                    + "    }\n"
                    + "    gl_FrontColor = color;\n"
                    + "    gl_BackColor = color;\n"
                    + "    vec4 eyePosition = gl_ModelViewMatrix * position;\n"
                    + "    gl_FogFragCoord = fogEnabled != 0 ? abs(eyePosition.z) : 0.0;\n"
                    + "}\n";
        }

        private void draw(SkinnedVboEntry entry, float red, float green, float blue, float alpha) {
            // In uniform-buffer mode the vertex array object holds the attribute setup, so only
            // the uniform-buffer bindings need saving; in array mode only the array-buffer binding
            // changes.
            final int previousArrayBuffer = uniformBuffer ? 0 : GeoVboCache.getGlInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            final int previousUniformBuffer = uniformBuffer
                    ? GeoVboCache.getGlInteger(GL31.GL_UNIFORM_BUFFER_BINDING) : 0;
            final int previousBoneBlockBuffer = uniformBuffer
                    ? GeoVboCache.getIndexedGlInteger(GL31.GL_UNIFORM_BUFFER_BINDING,
                      BONE_BLOCK_BINDING) : 0;
            // The depth-buffer bit is pushed only when some command turns depth writes off, so
            // models without such bones skip the attribute push.
            final boolean changesDepthMask = entry.changesDepthMask();
            if (changesDepthMask) GL11.glPushAttrib(GL11.GL_DEPTH_BUFFER_BIT);
            // Client vertex-array state is pushed only in array mode; in uniform-buffer mode the
            // vertex array object keeps it apart.
            if (!uniformBuffer) GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
            try {
                if (uniformBuffer) {
                    // uploadBoneBlock writes to whatever is bound to GL_UNIFORM_BUFFER, so the
                    // bone buffer is bound first.
                    GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, boneBufferId);
                    uploadBoneBlock();
                }
                GL20.glUseProgram(program);
                if (uniformBuffer) {
                    // Attaches the bone buffer to the binding point the block was tied to in
                    // initialize.
                    GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, BONE_BLOCK_BINDING, boneBufferId);
                } else {
                    // writePose flipped these buffers, so only the bones actually written are
                    // sent.
                    GL20.glUniformMatrix4(boneMatricesUniform, false, boneMatrices);
                    GL20.glUniformMatrix3(boneNormalMatricesUniform, false, boneNormalMatrices);
                    GL20.glUniform1(boneVisibilityUniform, boneVisibility);
                }
                GL20.glUniform4f(colorUniform, red, green, blue, alpha);
                // Lightmap coordinates come from OpenGlHelper.lastBrightnessX and lastBrightnessY
                // and reach the shader's second texture coordinate set through gl_TexCoord[1].
                GL20.glUniform2f(lightmapUniform, OpenGlHelper.lastBrightnessX,
                        OpenGlHelper.lastBrightnessY);
                // Lighting and fog enable states are read at each draw, so the shader follows
                // whatever the caller has enabled.
                GL20.glUniform1i(lightingUniform, GL11.glIsEnabled(GL11.GL_LIGHTING) ? 1 : 0);
                GL20.glUniform1i(fogUniform, GL11.glIsEnabled(GL11.GL_FOG) ? 1 : 0);
                entry.draw(uniformBuffer);
            } finally {
                // Attributes are disabled before popping the client state so nothing enabled here
                // carries into later fixed-function draws.
                if (!uniformBuffer) {
                    for (int attribute = 0; attribute < REQUIRED_ATTRIBUTES; attribute++) GL20.glDisableVertexAttribArray(attribute);
                    GL11.glPopClientAttrib();
                }
                // render only proceeds when no program was bound, so resetting to 0 restores the
                // caller's state.
                GL20.glUseProgram(0);
                if (uniformBuffer) {
                    GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, BONE_BLOCK_BINDING, previousBoneBlockBuffer);
                    GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, previousUniformBuffer);
                } else {
                    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
                }
                if (changesDepthMask) GL11.glPopAttrib();
            }
        }

        // Repacks the bone data into the std140 layout of the BoneTransforms block and uploads it.
        private void uploadBoneBlock() {
            // boneVisibility holds one float per written bone, so its remaining count is the
            // number of bones in the pose.
            final int count = boneVisibility.remaining();
            boneBlock.clear();
            // Per bone the block receives the 16 matrix floats, then each normal-matrix column
            // followed by a zero pad, then visibility and three zeros: 32 floats. Example: bone 2
            // starts at float 64, byte 256.
            for (int bone = 0; bone < count; bone++) {
                final int matrixOffset = bone * 16;
                for (int element = 0; element < 16; element++) boneBlock.put(boneMatrices.get(matrixOffset + element));
                final int normalOffset = bone * 9;
                for (int column = 0; column < 3; column++) {
                    final int columnOffset = normalOffset + column * 3;
                    boneBlock.put(boneNormalMatrices.get(columnOffset));
                    boneBlock.put(boneNormalMatrices.get(columnOffset + 1));
                    boneBlock.put(boneNormalMatrices.get(columnOffset + 2));
                    boneBlock.put(0.0F);
                }
                boneBlock.put(boneVisibility.get(bone));
                boneBlock.put(0.0F).put(0.0F).put(0.0F);
            }
            // Only count * 32 floats are sent; the storage orphaned just before is filled from
            // offset 0 by SubData.
            boneBlock.flip();
            // Orphan the uniform buffer before streaming so the driver can renew storage instead of stalling.
            GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, maxBones * (long) BONE_BLOCK_FLOATS * Float.BYTES,
                    GL15.GL_STREAM_DRAW);
            GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0L, boneBlock);
        }

        /**
         * Unlike deleteObjects, this also clears the failure latch so the next render tries to
         * build the shader again.
         */
        private void delete() {
            deleteObjects();
            unavailable = false;
            failureReported = false;
        }

        /**
         * Releases GL objects and drops the client buffers; initialize rebuilds everything while
         * program is 0.
         */
        private void deleteObjects() {
            if (program != 0) {
                GL20.glDeleteProgram(program);
                program = 0;
            }
            if (boneBufferId != 0) {
                GL15.glDeleteBuffers(boneBufferId);
                boneBufferId = 0;
            }
            maxBones = 0;
            boneMatrices = null;
            boneNormalMatrices = null;
            boneVisibility = null;
            boneBlock = null;
            uniformBuffer = false;
        }
    }

    /** Shader-instanced rendering for repeated static model entries. */
    private static final class InstanceBatch {
        /**
         * Each instance carries its own model-view-projection matrix, computed on the CPU at
         * enqueue, so gl_ModelViewProjectionMatrix is not used. The fog coordinate is the dot of
         * the model-view's third row with the vertex, which is its eye-space z.
         */
        private static final String VERTEX_SHADER =
                "#version 120\n"
                        + "attribute vec3 vertexPosition;\nattribute vec2 vertexUv;\nattribute vec3 vertexNormal;\n"
                        + "attribute vec4 instanceMvp0;\nattribute vec4 instanceMvp1;\nattribute vec4 instanceMvp2;\n"
                        + "attribute vec4 instanceMvp3;\nattribute vec4 instanceNormal0;\nattribute vec4 instanceNormal1;\n"
                        + "attribute vec4 instanceNormal2;\nattribute vec4 instanceEyeZ;\n"
                        + "attribute vec4 instanceColor;\nattribute vec4 instanceLightmap;\n"
                        + "uniform int lightingEnabled;\nuniform int fogEnabled;\n"
                        + "void main() {\n"
                        + "    mat4 mvp = mat4(instanceMvp0, instanceMvp1, instanceMvp2, instanceMvp3);\n"
                        + "    mat3 normalMatrix = mat3(instanceNormal0.xyz, instanceNormal1.xyz, instanceNormal2.xyz);\n"
                        + "    vec4 position = vec4(vertexPosition, 1.0);\n"
                        + "    gl_Position = mvp * position;\n"
                        + "    gl_TexCoord[0] = gl_TextureMatrix[0] * vec4(vertexUv, 0.0, 1.0);\n"
                        + "    gl_TexCoord[1] = gl_TextureMatrix[1] * vec4(instanceLightmap.xy, 0.0, 1.0);\n"
                        + "    vec4 color = instanceColor;\n"
                        + "    if (lightingEnabled != 0) {\n"
                        + "        vec3 normal = normalize(normalMatrix * vertexNormal);\n"
                        + "        vec4 light = gl_LightModel.ambient * instanceColor;\n"
                        + "        float diffuse0 = max(dot(normal, normalize(gl_LightSource[0].position.xyz)), 0.0);\n"
                        + "        float diffuse1 = max(dot(normal, normalize(gl_LightSource[1].position.xyz)), 0.0);\n"
                        + "        light += gl_LightSource[0].ambient * instanceColor;\n"
                        + "        light += gl_LightSource[0].diffuse * instanceColor * diffuse0;\n"
                        + "        light += gl_LightSource[1].ambient * instanceColor;\n"
                        + "        light += gl_LightSource[1].diffuse * instanceColor * diffuse1;\n"
                        + "        light.a = instanceColor.a;\n"
                        + "        color = clamp(light, 0.0, 1.0);\n"
                        + "    }\n"
                        + "    gl_FrontColor = color;\n    gl_BackColor = color;\n"
                        + "    gl_FogFragCoord = fogEnabled != 0 ? abs(dot(instanceEyeZ, position)) : 0.0;\n"
                        + "}\n";
        /**
         * runs holds the current batch in submission order; runPool keeps every run ever created
         * so their arrays are reused across flushes.
         */
        private final ArrayList<InstanceRun> runs = new ArrayList<>();
        private final ArrayList<InstanceRun> runPool = new ArrayList<>();
        /**
         * Scratch for reading and loading 4x4 matrices.
         */
        private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
        /**
         * Projection captured once at begin; every instance in the batch is multiplied with it.
         */
        private final float[] projection = new float[16];
        private final float[] modelView = new float[16];
        private ByteBuffer uploadBytes;
        private FloatBuffer uploadFloats;
        private int program;
        private int instanceBufferId;
        /**
         * Size of the GL-side instance buffer's storage; grown only when a run needs more.
         */
        private int allocatedBytes;
        private int lightingUniform;
        private int fogUniform;
        /**
         * Lightmap texture captured at begin and rebound during flush, so every run in the batch
         * draws with the lightmap that was bound at begin.
         */
        private int batchLightmapTexture;
        /**
         * Nesting counter: 0 means no batch, and only the return to 0 flushes.
         */
        private int depth;
        private boolean batchLighting;
        private boolean batchFog;
        /**
         * True with OpenGL 3.3, where the core divisor and instanced draw calls are used;
         * otherwise the ARB extension entry points are used.
         */
        private boolean coreInstancing;
        private boolean unavailable;
        private boolean failureReported;

        private boolean begin() {
            // A nested begin only deepens the nesting; the state captured by the outermost begin
            // stays in force.
            if (depth > 0) {
                depth++;
                return true;
            }
            // Same preconditions as the skinning path: no program bound and texture unit 0 active.
            // A false return leaves depth at 0, so enqueue refuses and static renders draw
            // immediately.
            if (unavailable || !initialize() || GeoVboCache.getGlInteger(GL20.GL_CURRENT_PROGRAM) != 0
                    || GeoVboCache.getGlInteger(GL13.GL_ACTIVE_TEXTURE) != GL13.GL_TEXTURE0) return false;
            matrixBuffer.clear();
            GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, matrixBuffer);
            matrixBuffer.get(projection);
            // Capture the lightmap texture bound on the lightmap unit for the whole batch.
            GL13.glActiveTexture(OpenGlHelper.field_77476_b);
            batchLightmapTexture = GeoVboCache.getGlInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // Lighting and fog are sampled once here and applied to every run, overriding any
            // change made between begin and flush.
            batchLighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
            batchFog = GL11.glIsEnabled(GL11.GL_FOG);
            // Clears leftover runs so a new batch starts empty.
            runs.clear();
            depth = 1;
            return true;
        }

        private void end() {
            // An unmatched end is ignored.
            if (depth == 0) return;
            if (--depth > 0) return;
            flushPending();
        }

        private boolean beginBlockBatch() {
            return begin();
        }

        private void endBlockBatch() {
            end();
        }

        private void flushPending() {
            // Nothing to do when no instance was queued since the last flush.
            if (runs.isEmpty()) return;
            try {
                flush();
            } catch (Throwable throwable) {
                // A failed instanced draw disables only instancing, not immediate VBO rendering.
                unavailable = true;
                if (!failureReported) {
                    failureReported = true;
                    GeckoLib.LOGGER.warn("Instanced VBO rendering failed; future batches will use immediate VBO rendering",
                            throwable);
                }
            } finally {
                // Runs are released in finally so they stop referencing entries whether or not the
                // draw succeeded; runPool keeps the run objects themselves.
                for (int i = 0; i < runs.size(); i++) runs.get(i).release();
                runs.clear();
            }
        }

        private boolean isActive() {
            return depth > 0;
        }

        private boolean enqueue(VboEntry entry, float red, float green, float blue, float alpha) {
            // Refused outside a batch or after a failure; the caller then draws immediately.
            if (depth == 0 || unavailable) return false;
            // The bound texture is part of the run key, so consecutive renders of the same entry
            // with different textures split into separate runs.
            final int textureId = GeoVboCache.getGlInteger(GL11.GL_TEXTURE_BINDING_2D);
            // Only the last run is compared, which keeps submission order. Example: entries A, A,
            // B, A give runs [A x2], [B x1], [A x1], not one run of three A instances.
            InstanceRun run = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            if (run == null || !run.matches(entry, textureId, batchLighting, batchFog)) {
                // Runs are replayed in submission order; pooled runs are reused after each flush.
                final int runIndex = runs.size();
                // Pool slots are indexed by run position: run i reuses pool entry i, and a new run
                // object is created only when a batch has more runs than any before it.
                if (runIndex < runPool.size()) {
                    run = runPool.get(runIndex).reset(entry, textureId, batchLighting, batchFog);
                } else {
                    run = new InstanceRun(entry, textureId, batchLighting, batchFog);
                    runPool.add(run);
                }
                runs.add(run);
            }
            // The model-view is read at enqueue time, so each instance keeps the transform that
            // was current when its render call was made.
            matrixBuffer.clear();
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, matrixBuffer);
            matrixBuffer.get(modelView);
            run.add(projection, modelView, red, green, blue, alpha,
                    OpenGlHelper.lastBrightnessX, OpenGlHelper.lastBrightnessY);
            return true;
        }

        private boolean initialize() {
            if (program != 0) return true;
            try {
                final ContextCapabilities capabilities = GLContext.getCapabilities();
                // Either OpenGL 3.3 or both ARB extensions are needed for divisors and instanced
                // draws.
                final boolean extensionInstancing = capabilities.GL_ARB_draw_instanced
                        && capabilities.GL_ARB_instanced_arrays;
                coreInstancing = capabilities.OpenGL33;
                // Requires 13 attributes: 3 per-vertex plus 10 per-instance.
                if (!capabilities.OpenGL20 || (!coreInstancing && !extensionInstancing)
                        || GeoVboCache.getGlInteger(GL20.GL_MAX_VERTEX_ATTRIBS)
                        < INSTANCE_ATTRIBUTE_FIRST + INSTANCE_ATTRIBUTE_COUNT) {
                    unavailable = true;
                    return false;
                }
                final int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
                GL20.glShaderSource(shader, VERTEX_SHADER);
                GL20.glCompileShader(shader);
                if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                    // The shader is deleted before throwing so a compile failure does not leak it.
                    final String log = GL20.glGetShaderInfoLog(shader, 4096);
                    GL20.glDeleteShader(shader);
                    throw new IllegalStateException("Could not compile GeckoLib instancing shader: " + log);
                }
                program = GL20.glCreateProgram();
                GL20.glAttachShader(program, shader);
                // Locations must be bound before glLinkProgram to take effect.
                bindAttributes(program);
                GL20.glLinkProgram(program);
                // The shader can be deleted once linked; the program keeps it.
                GL20.glDeleteShader(shader);
                if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                    throw new IllegalStateException("Could not link GeckoLib instancing shader: "
                            + GL20.glGetProgramInfoLog(program, 4096));
                }
                // Locations are not checked; under OpenGL rules a -1 location makes glUniform1i do
                // nothing.
                lightingUniform = GL20.glGetUniformLocation(program, "lightingEnabled");
                fogUniform = GL20.glGetUniformLocation(program, "fogEnabled");
                // One instance buffer is shared by every run and refilled for each instanced draw.
                instanceBufferId = GL15.glGenBuffers();
                return true;
            } catch (Throwable throwable) {
                // Failure disables instancing only; deleteObjects frees whatever was created
                // before the error.
                unavailable = true;
                if (!failureReported) {
                    failureReported = true;
                    GeckoLib.LOGGER.warn("Hardware instancing is unavailable; using immediate VBO rendering", throwable);
                }
                deleteObjects();
                return false;
            }
        }

        /**
         * These locations must line up with drawInstanced's pointers: 0-2 come from the entry's
         * vertex buffer, 3-12 from the instance buffer in 16-byte steps.
         */
        private void bindAttributes(int shaderProgram) {
            GL20.glBindAttribLocation(shaderProgram, 0, "vertexPosition");
            GL20.glBindAttribLocation(shaderProgram, 1, "vertexUv");
            GL20.glBindAttribLocation(shaderProgram, 2, "vertexNormal");
            GL20.glBindAttribLocation(shaderProgram, 3, "instanceMvp0");
            GL20.glBindAttribLocation(shaderProgram, 4, "instanceMvp1");
            GL20.glBindAttribLocation(shaderProgram, 5, "instanceMvp2");
            GL20.glBindAttribLocation(shaderProgram, 6, "instanceMvp3");
            GL20.glBindAttribLocation(shaderProgram, 7, "instanceNormal0");
            GL20.glBindAttribLocation(shaderProgram, 8, "instanceNormal1");
            GL20.glBindAttribLocation(shaderProgram, 9, "instanceNormal2");
            GL20.glBindAttribLocation(shaderProgram, 10, "instanceEyeZ");
            GL20.glBindAttribLocation(shaderProgram, 11, "instanceColor");
            GL20.glBindAttribLocation(shaderProgram, 12, "instanceLightmap");
        }

        private void flush() {
            if (runs.isEmpty()) return;
            // Every binding, texture and enable state that flush changes is captured first and
            // restored in finally, so the caller sees its state unchanged.
            final int previousArrayBuffer = GeoVboCache.getGlInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            final int previousActiveTexture = GeoVboCache.getGlInteger(GL13.GL_ACTIVE_TEXTURE);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            final int previousTexture = GeoVboCache.getGlInteger(GL11.GL_TEXTURE_BINDING_2D);
            // Switches to the unit given by field_77476_b to save its binding and enable state,
            // then enables it and binds the texture captured at begin.
            GL13.glActiveTexture(OpenGlHelper.field_77476_b);
            final int previousLightmapTexture = GeoVboCache.getGlInteger(GL11.GL_TEXTURE_BINDING_2D);
            final boolean previousLightmapEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, batchLightmapTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            final int previousProgram = GeoVboCache.getGlInteger(GL20.GL_CURRENT_PROGRAM);
            // lastBrightnessX and lastBrightnessY are saved and passed back to func_77475_a for
            // unit field_77476_b in finally, undoing the per-instance calls made by drawImmediate.
            final float previousBrightnessX = OpenGlHelper.lastBrightnessX;
            final float previousBrightnessY = OpenGlHelper.lastBrightnessY;
            // The pushed groups cover color, lighting, depth mask, enables and blending, so the
            // state settings below are undone by glPopAttrib.
            GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_LIGHTING_BIT | GL11.GL_DEPTH_BUFFER_BIT
                    | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT);
            GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
            boolean instanceAttributesUsed = false;
            try {
                // Culling is disabled and alpha blending enabled for all runs; fog and lighting
                // follow the values captured at begin.
                GL11.glDisable(GL11.GL_CULL_FACE);
                GL11.glEnable(GL11.GL_BLEND);
                if (batchFog) GL11.glEnable(GL11.GL_FOG); else GL11.glDisable(GL11.GL_FOG);
                if (batchLighting) GL11.glEnable(GL11.GL_LIGHTING); else GL11.glDisable(GL11.GL_LIGHTING);
                OpenGlHelper.func_148821_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
                GL11.glShadeModel(GL11.GL_SMOOTH);
                // Starts with no program; the loop binds the instancing program only when a run is
                // large enough.
                GL20.glUseProgram(0);
                boolean shaderActive = false;
                final int runCount = runs.size();
                for (int i = 0; i < runCount; i++) {
                    final InstanceRun run = runs.get(i);
                    // Small runs are drawn one by one with the fixed-function VBO path.
                    if (run.instanceCount < MIN_INSTANCED_BATCH_SIZE) {
                        // Switching from instanced to immediate drawing first resets divisors and
                        // attributes and unbinds the program, since the immediate path uses
                        // fixed-function client arrays.
                        if (shaderActive) {
                            disableInstanceAttributes();
                            instanceAttributesUsed = false;
                            GL20.glUseProgram(0);
                            shaderActive = false;
                        }
                        // Example: a run of 2 instances draws twice through VboEntry.draw, while a
                        // run of 3 or more uses one instanced call.
                        drawImmediate(run);
                        continue;
                    }
                    // The program stays bound across consecutive instanced runs so it is not
                    // rebound for each.
                    if (!shaderActive) {
                        GL20.glUseProgram(program);
                        shaderActive = true;
                    }
                    instanceAttributesUsed = true;
                    drawInstanced(run);
                }
            } finally {
                // Divisors are reset before the caller's program returns, so later draws through
                // those locations read one value per vertex.
                if (instanceAttributesUsed) disableInstanceAttributes();
                GL20.glUseProgram(previousProgram);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
                OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, previousBrightnessX, previousBrightnessY);
                // Popped before the lightmap's enable state is restored: the push came after it was
                // enabled, so popping later would enable it again.
                GL11.glPopClientAttrib();
                GL11.glPopAttrib();
                // The lightmap unit's binding and enable state are restored after the pop, then
                // the caller's active unit.
                GL13.glActiveTexture(OpenGlHelper.field_77476_b);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousLightmapTexture);
                if (previousLightmapEnabled) GL11.glEnable(GL11.GL_TEXTURE_2D); else GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL13.glActiveTexture(previousActiveTexture);
            }
        }

        private void drawImmediate(InstanceRun run) {
            // The texture recorded for the run at enqueue is bound again here.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, run.textureId);
            for (int instance = 0; instance < run.instanceCount; instance++) {
                // Color sits at floats 32-35 and lightmap coordinates at 36-37 of each instance's
                // 40-float block; the matrix comes from fallbackModelViews, which holds the first
                // two instances only.
                final int valueOffset = instance * INSTANCE_FLOATS;
                final int matrixOffset = instance * 16;
                matrixBuffer.clear();
                matrixBuffer.put(run.fallbackModelViews, matrixOffset, 16);
                matrixBuffer.flip();
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                GL11.glPushMatrix();
                try {
                    // The stored model-view replaces the current one for this instance; push and
                    // pop keep the caller's matrix intact.
                    GL11.glLoadMatrix(matrixBuffer);
                    // Each instance's stored lightmap coordinates go to func_77475_a for unit
                    // field_77476_b before its draw; flush restores the saved values afterwards.
                    OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b,
                            run.values[valueOffset + 36], run.values[valueOffset + 37]);
                    run.entry.draw(run.values[valueOffset + 32], run.values[valueOffset + 33],
                            run.values[valueOffset + 34], run.values[valueOffset + 35]);
                } finally {
                    GL11.glPopMatrix();
                }
            }
        }

        private void drawInstanced(InstanceRun run) {
            // Example: 5 instances need 5 * 160 = 800 bytes, within the initial 2560-byte staging
            // buffer.
            final int requiredBytes = run.instanceCount * INSTANCE_BYTES;
            ensureUploadCapacity(requiredBytes);
            uploadFloats.clear();
            // Copies only the filled part of the run's values array.
            uploadFloats.put(run.values, 0, run.instanceCount * INSTANCE_FLOATS);
            uploadFloats.flip();

            // Texture, lighting and fog are applied per run, since runs split on each of them.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, run.textureId);
            GL20.glUniform1i(lightingUniform, run.lighting ? 1 : 0);
            GL20.glUniform1i(fogUniform, run.fog ? 1 : 0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceBufferId);
            // The GL buffer is reallocated to the staging buffer's full capacity only when it is
            // smaller than this run; otherwise SubData overwrites its front.
            if (allocatedBytes < requiredBytes) {
                allocatedBytes = uploadBytes.capacity();
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, allocatedBytes, GL15.GL_STREAM_DRAW);
            }
            // Reuse the allocated storage with SubData.
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, uploadFloats);
            // Attribute 3 starts at byte 0, attribute 4 at 16 and so on up to attribute 12 at 144,
            // all with a 160-byte stride; a divisor of 1 advances them once per instance instead
            // of once per vertex.
            for (int attribute = INSTANCE_ATTRIBUTE_FIRST;
                    attribute < INSTANCE_ATTRIBUTE_FIRST + INSTANCE_ATTRIBUTE_COUNT; attribute++) {
                GL20.glEnableVertexAttribArray(attribute);
                GL20.glVertexAttribPointer(attribute, 4, GL11.GL_FLOAT, false, INSTANCE_BYTES,
                        (attribute - INSTANCE_ATTRIBUTE_FIRST) * 4L * Float.BYTES);
                setDivisor(attribute, 1);
            }
            // The entry binds its own vertex buffer for attributes 0-2; the instance pointers set
            // above stay on instanceBufferId because each pointer records the buffer bound when it
            // was set.
            run.entry.drawInstanced(run.instanceCount, this);
        }

        private void disableInstanceAttributes() {
            // Attributes 0-2 are disabled too because VboEntry.drawInstanced enabled them.
            GL20.glDisableVertexAttribArray(0);
            GL20.glDisableVertexAttribArray(1);
            GL20.glDisableVertexAttribArray(2);
            for (int attribute = INSTANCE_ATTRIBUTE_FIRST;
                    attribute < INSTANCE_ATTRIBUTE_FIRST + INSTANCE_ATTRIBUTE_COUNT; attribute++) {
                setDivisor(attribute, 0);
                GL20.glDisableVertexAttribArray(attribute);
            }
        }

        private void ensureUploadCapacity(int requiredBytes) {
            // Example: 20 instances need 3200 bytes; starting from 2560 the capacity doubles to
            // 5120.
            if (uploadBytes != null && uploadBytes.capacity() >= requiredBytes) return;
            // Grow the staging buffer by doubling so it is not reallocated every frame.
            int capacity = uploadBytes == null ? INSTANCE_BYTES * 16 : uploadBytes.capacity();
            while (capacity < requiredBytes) capacity *= 2;
            // The old staging buffer is dropped without copying since drawInstanced refills it
            // right after.
            uploadBytes = BufferUtils.createByteBuffer(capacity);
            uploadFloats = uploadBytes.asFloatBuffer();
        }

        private void setDivisor(int attribute, int divisor) {
            // Both forms set the same per-attribute divisor.
            if (coreInstancing) GL33.glVertexAttribDivisor(attribute, divisor);
            else ARBInstancedArrays.glVertexAttribDivisorARB(attribute, divisor);
        }

        /**
         * GL_QUADS matches the fixed-function path; every command of the entry is drawn with the
         * same instance count.
         */
        private void drawArrays(int first, int count, int instances) {
            if (coreInstancing) GL31.glDrawArraysInstanced(GL11.GL_QUADS, first, count, instances);
            else ARBDrawInstanced.glDrawArraysInstancedARB(GL11.GL_QUADS, first, count, instances);
        }

        private void delete() {
            // Resets nesting and discards pooled runs, so a batch open during clear is abandoned
            // without drawing.
            depth = 0;
            runs.clear();
            runPool.clear();
            deleteObjects();
            // Clearing the latch lets the next begin try to build the shader again.
            unavailable = false;
            failureReported = false;
        }

        private void deleteObjects() {
            if (instanceBufferId != 0) {
                GL15.glDeleteBuffers(instanceBufferId);
                instanceBufferId = 0;
            }
            if (program != 0) {
                GL20.glDeleteProgram(program);
                program = 0;
            }
            // Zero forces the next drawInstanced to allocate storage on the new buffer.
            allocatedBytes = 0;
        }
    }

    /**
     * One contiguous group of instances sharing entry, texture, lighting and fog, drawn together
     * in flush.
     */
    private static final class InstanceRun {
        private VboEntry entry;
        private int textureId;
        private boolean lighting;
        private boolean fog;
        /**
         * Room for 16 instances at first; add doubles it when full.
         */
        private float[] values = new float[INSTANCE_FLOATS * 16];
        /**
         * Two 16-float model-views, enough for drawImmediate, which only handles runs of fewer
         * than MIN_INSTANCED_BATCH_SIZE (3) instances.
         */
        private final float[] fallbackModelViews = new float[32];
        private int instanceCount;

        private InstanceRun(VboEntry entry, int textureId, boolean lighting, boolean fog) {
            this.entry = entry;
            this.textureId = textureId;
            this.lighting = lighting;
            this.fog = fog;
        }

        /**
         * Reuses the arrays; setting instanceCount to 0 is enough since add overwrites every slot
         * that is later read.
         */
        private InstanceRun reset(VboEntry entry, int textureId, boolean lighting, boolean fog) {
            this.entry = entry;
            this.textureId = textureId;
            this.lighting = lighting;
            this.fog = fog;
            instanceCount = 0;
            return this;
        }

        /**
         * Drops the entry reference so a deleted VboEntry is not kept reachable through runPool.
         */
        private void release() {
            entry = null;
            instanceCount = 0;
        }

        /**
         * All four keys must match for a new instance to join this run.
         */
        private boolean matches(VboEntry otherEntry, int otherTexture, boolean otherLighting, boolean otherFog) {
            return entry == otherEntry && textureId == otherTexture && lighting == otherLighting && fog == otherFog;
        }

        private void add(float[] projection, float[] modelView, float red, float green, float blue, float alpha,
                float lightmapX, float lightmapY) {
            // Example: the third instance starts at float 80.
            final int offset = instanceCount * INSTANCE_FLOATS;
            // Doubling growth: the 17th instance grows the array from 640 to 1280 floats.
            if (offset + INSTANCE_FLOATS > values.length) values = Arrays.copyOf(values, values.length * 2);
            // Only the first two model-views are kept; larger runs are drawn instanced and use the
            // precomputed matrices in values instead.
            if (instanceCount < 2) {
                System.arraycopy(modelView, 0,
                        fallbackModelViews, instanceCount * 16, 16);
            }
            // Floats 0-15 hold projection times model-view in column-major order; floats 16-27
            // hold the normal matrix as three padded columns.
            multiply(projection, modelView, values, offset);
            writeNormalMatrix(modelView, values, offset + 16);
            // Indices 2, 6, 10 and 14 of a column-major matrix form its third row, so the shader's
            // dot product with a model-space position yields eye-space z for fog.
            values[offset + 28] = modelView[2];
            values[offset + 29] = modelView[6];
            values[offset + 30] = modelView[10];
            values[offset + 31] = modelView[14];
            // Floats 32-35 are the color and 36-37 the lightmap coordinates, with 38-39 set to 0
            // and 1 to complete the vec4.
            values[offset + 32] = red;
            values[offset + 33] = green;
            values[offset + 34] = blue;
            values[offset + 35] = alpha;
            values[offset + 36] = lightmapX;
            values[offset + 37] = lightmapY;
            values[offset + 38] = 0.0F;
            values[offset + 39] = 1.0F;
            instanceCount++;
        }

        // OpenGL matrices are column-major: columns {m00,m10,m20,m30}, {m01,m11,m21,m31}, etc.
        private static void multiply(float[] left, float[] right, float[] result, int offset) {
            // Each result element is row r of left dotted with column c of right: result[c*4 + r]
            // = sum over k of left[k*4 + r] * right[c*4 + k]. Called with projection on the left,
            // so the product is projection times model-view.
            for (int column = 0; column < 4; column++) {
                final int rightColumn = column * 4;
                for (int row = 0; row < 4; row++) {
                    result[offset + rightColumn + row] = left[row] * right[rightColumn]
                            + left[4 + row] * right[rightColumn + 1]
                            + left[8 + row] * right[rightColumn + 2]
                            + left[12 + row] * right[rightColumn + 3];
                }
            }
        }

        // Writes the inverse-transpose of the upper 3x3 model-view as three vec4 columns.
        private static void writeNormalMatrix(float[] matrix, float[] result, int offset) {
            // Element aRC is row R, column C of the upper 3x3, read from the column-major array.
            final float a00 = matrix[0];
            final float a01 = matrix[4];
            final float a02 = matrix[8];
            final float a10 = matrix[1];
            final float a11 = matrix[5];
            final float a12 = matrix[9];
            final float a20 = matrix[2];
            final float a21 = matrix[6];
            final float a22 = matrix[10];
            final float determinant = a00 * (a11 * a22 - a12 * a21)
                    - a01 * (a10 * a22 - a12 * a20)
                    + a02 * (a10 * a21 - a11 * a20);
            // For a near-singular matrix the cofactors are written unscaled instead of being
            // divided by almost zero. Example: a uniform scale of 2 has determinant 8, so the
            // first element becomes (2 * 2 - 0) / 8 = 0.5.
            final float inverseDeterminant = Math.abs(determinant) < 0.00000001F ? 1.0F : 1.0F / determinant;

            // Each written column holds the cofactors of one column of the source divided by the
            // determinant, which is the matching column of the inverse-transpose; the fourth float
            // of each column is zero padding.
            result[offset] = (a11 * a22 - a12 * a21) * inverseDeterminant;
            result[offset + 1] = (a02 * a21 - a01 * a22) * inverseDeterminant;
            result[offset + 2] = (a01 * a12 - a02 * a11) * inverseDeterminant;
            result[offset + 3] = 0.0F;

            result[offset + 4] = (a12 * a20 - a10 * a22) * inverseDeterminant;
            result[offset + 5] = (a00 * a22 - a02 * a20) * inverseDeterminant;
            result[offset + 6] = (a02 * a10 - a00 * a12) * inverseDeterminant;
            result[offset + 7] = 0.0F;

            result[offset + 8] = (a10 * a21 - a11 * a20) * inverseDeterminant;
            result[offset + 9] = (a01 * a20 - a00 * a21) * inverseDeterminant;
            result[offset + 10] = (a00 * a11 - a01 * a10) * inverseDeterminant;
            result[offset + 11] = 0.0F;
        }
    }

    /**
     * Rest geometry of one model for the skinned path, plus a snapshot of the bone and cube layout
     * it was built from, used to decide when a rebuild is needed.
     */
    private static final class SkinnedVboEntry {
        private int bufferId;
        private int vertexArrayId;
        private ByteBuffer buffer;
        /**
         * Bones in preorder; a bone's index here is the bone index written into its vertices and
         * the slot writePose fills for it.
         */
        private GeoBone[] bones = new GeoBone[32];
        private int[] boneChildCounts = new int[32];
        private int[] boneCubeCounts = new int[32];
        private boolean[] boneDepthWrite = new boolean[32];
        private GeoCube[] cubes = new GeoCube[64];
        /**
         * Nine raw float bit patterns per cube: pivot, rotation and size.
         */
        private int[] cubeState = new int[64 * 9];
        /**
         * Draw commands: consecutive vertices sharing a depth-write flag form one glDrawArrays
         * range.
         */
        private int[] commandFirst = new int[4];
        private int[] commandCount = new int[4];
        private boolean[] commandDepthWrite = new boolean[4];
        private boolean changesDepthMask;
        private int topLevelBoneCount;
        private int boneCount;
        private int cubeCount;
        private int commandSize;
        private int vertexCount;
        private int lastGeometryCheckTick = Integer.MIN_VALUE;
        private int lastUsedTick;
        /**
         * Cursors for the recursive walks in matchesGeometry and writePose, counting how far
         * through the recorded bones and cubes each walk has got.
         */
        private int matchBone;
        private int matchCube;
        private int poseBone;

        private boolean prepare(GeoModel model, int supportedBones) {
            // On first use the model is rejected before any GL work if it has more bones than the
            // shader supports.
            if (bufferId == 0) {
                if (countBones(model) > supportedBones) return false;
                rebuild(model);
            } else if (boneCount > supportedBones) {
                return false;
            } else if (lastGeometryCheckTick != clientTick) {
                lastGeometryCheckTick = clientTick;
                if (!matchesGeometry(model)) {
                    // When the new layout has too many bones the GL buffer is freed and the CPU
                    // path takes over until the model fits again.
                    if (countBones(model) > supportedBones) {
                        delete();
                        return false;
                    }
                    rebuild(model);
                }
            }
            return true;
        }

        private int countBones(GeoModel model) {
            // Counts hidden bones too, because the skinned buffer keeps hidden bones and hides
            // them in the shader.
            int count = 0;
            for (int i = 0, topCount = model.topLevelBones.size(); i < topCount; i++) {
                count += countBone(model.topLevelBones.get(i));
            }
            return count;
        }

        private int countBone(GeoBone bone) {
            int count = 1;
            for (int i = 0, childCount = bone.childBones.size(); i < childCount; i++) {
                count += countBone(bone.childBones.get(i));
            }
            return count;
        }

        private void rebuild(GeoModel model) {
            beginBuild(model.topLevelBones.size());
            final MatrixStack matrices = MATRIX_STACK.get();
            // Only the top-level count was stored by beginBuild; the walk is preorder, the same
            // order writePose uses.
            for (int i = 0; i < topLevelBoneCount; i++) buildBone(model.topLevelBones.get(i), matrices);
            buffer.flip();
            // The same buffer name is reused on rebuild, so a vertex array object made for it
            // stays valid.
            if (bufferId == 0) bufferId = GL15.glGenBuffers();
            final int previousArrayBuffer = GeoVboCache.getGlInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
            try {
                // The rest geometry is static; poses are applied through the bone transforms.
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW);
            } finally {
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            }
            // Building counts as this tick's layout check.
            lastGeometryCheckTick = clientTick;
        }

        private void beginBuild(int topCount) {
            topLevelBoneCount = topCount;
            // Old references are nulled so the arrays do not hold on to removed bones and cubes.
            for (int i = 0; i < boneCount; i++) bones[i] = null;
            for (int i = 0; i < cubeCount; i++) cubes[i] = null;
            boneCount = 0;
            cubeCount = 0;
            commandSize = 0;
            vertexCount = 0;
            changesDepthMask = false;
            // The first build allocates room for 256 vertices (10240 bytes); the buffer grows by
            // doubling and is kept for later rebuilds.
            if (buffer == null) buffer = BufferUtils.createByteBuffer(256 * SKINNED_BYTES_PER_VERTEX);
            buffer.clear();
        }

        private void buildBone(GeoBone bone, MatrixStack matrices) {
            // Unlike the CPU path, hidden bones are built as well; hiding is done per draw through
            // boneVisibility, so toggling visibility needs no rebuild.
            final int boneIndex = addBone(bone);
            final String name = bone.getName();
            // Same "OP" prefix rule as the CPU path, stored per bone so matchesBone can detect a
            // rename that changes it.
            final boolean depthWrite = name == null || name.length() < 2 || name.charAt(0) != 'O' || name.charAt(1) != 'P';
            boneDepthWrite[boneIndex] = depthWrite;
            for (int i = 0, childCubeCount = bone.childCubes.size(); i < childCubeCount; i++) {
                final GeoCube cube = bone.childCubes.get(i);
                // addCube records the cube's layout snapshot before its vertices are written.
                addCube(cube);
                buildCube(cube, boneIndex, depthWrite, matrices);
            }
            for (int i = 0, childCount = bone.childBones.size(); i < childCount; i++) {
                buildBone(bone.childBones.get(i), matrices);
            }
        }

        private int addBone(GeoBone bone) {
            ensureBoneCapacity(boneCount + 1);
            final int index = boneCount++;
            bones[index] = bone;
            boneChildCounts[index] = bone.childBones.size();
            boneCubeCounts[index] = bone.childCubes.size();
            return index;
        }

        private void addCube(GeoCube cube) {
            ensureCubeCapacity(cubeCount + 1);
            cubes[cubeCount] = cube;
            final int offset = cubeCount * 9;
            cubeState[offset] = Float.floatToRawIntBits(cube.pivot.x);
            cubeState[offset + 1] = Float.floatToRawIntBits(cube.pivot.y);
            cubeState[offset + 2] = Float.floatToRawIntBits(cube.pivot.z);
            cubeState[offset + 3] = Float.floatToRawIntBits(cube.rotation.x);
            cubeState[offset + 4] = Float.floatToRawIntBits(cube.rotation.y);
            cubeState[offset + 5] = Float.floatToRawIntBits(cube.rotation.z);
            cubeState[offset + 6] = Float.floatToRawIntBits(cube.size.x);
            cubeState[offset + 7] = Float.floatToRawIntBits(cube.size.y);
            cubeState[offset + 8] = Float.floatToRawIntBits(cube.size.z);
            cubeCount++;
        }

        private void buildCube(GeoCube cube, int boneIndex, boolean depthWrite, MatrixStack matrices) {
            // Each cube starts from identity: only the cube's own rotation is baked, and the bone
            // transforms are applied by the shader.
            matrices.reset();
            final boolean rotated = cube.rotation.x != 0 || cube.rotation.y != 0 || cube.rotation.z != 0;
            if (rotated) {
                matrices.moveToPivot(cube);
                matrices.rotate(cube);
                matrices.moveBackFromPivot(cube);
            }
            final Matrix4f modelMatrix = matrices.getModelMatrix();
            final Matrix3f normalMatrix = matrices.getNormalMatrix();
            // The sign flags are stored per vertex instead of applied here because the shader must
            // apply them after the live bone normal matrix.
            final boolean fixNX = cube.size.y == 0 || cube.size.z == 0;
            final boolean fixNY = cube.size.x == 0 || cube.size.z == 0;
            final boolean fixNZ = cube.size.x == 0 || cube.size.y == 0;
            for (GeoQuad quad : cube.quads) {
                if (quad == null) continue;
                final float inx = quad.normal.func_177958_n();
                final float iny = quad.normal.func_177956_o();
                final float inz = quad.normal.func_177952_p();
                // Unpacked float normals are stored, so the length clamp of packNormal does not
                // apply here.
                final float nx = normalMatrix.m00 * inx + normalMatrix.m01 * iny + normalMatrix.m02 * inz;
                final float ny = normalMatrix.m10 * inx + normalMatrix.m11 * iny + normalMatrix.m12 * inz;
                final float nz = normalMatrix.m20 * inx + normalMatrix.m21 * iny + normalMatrix.m22 * inz;
                for (GeoVertex vertex : quad.vertices) {
                    final float vx = vertex.position.x;
                    final float vy = vertex.position.y;
                    final float vz = vertex.position.z;
                    final float px = modelMatrix.m00 * vx + modelMatrix.m01 * vy + modelMatrix.m02 * vz + modelMatrix.m03;
                    final float py = modelMatrix.m10 * vx + modelMatrix.m11 * vy + modelMatrix.m12 * vz + modelMatrix.m13;
                    final float pz = modelMatrix.m20 * vx + modelMatrix.m21 * vy + modelMatrix.m22 * vz + modelMatrix.m23;
                    vertex(depthWrite, px, py, pz, vertex.textureU, vertex.textureV,
                            nx, ny, nz, boneIndex, fixNX, fixNY, fixNZ);
                }
            }
        }

        private void vertex(boolean depthWrite, float x, float y, float z, float u, float v, float nx, float ny, float nz,
                int bone, boolean fixNX, boolean fixNY, boolean fixNZ) {
            // 40 bytes per vertex: position floats at 0, UV at 12, normal at 20, bone index as a
            // float at 32, three flag bytes at 36 and one zero pad byte at 39.
            ensureBufferCapacity(buffer.position() + SKINNED_BYTES_PER_VERTEX);
            ensureCommand(depthWrite);
            buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(u).putFloat(v);
            // The bone index is stored as a float; the shader rounds it back to an int.
            buffer.putFloat(nx).putFloat(ny).putFloat(nz).putFloat(bone);
            buffer.put((byte) (fixNX ? 1 : 0)).put((byte) (fixNY ? 1 : 0)).put((byte) (fixNZ ? 1 : 0));
            buffer.put((byte) 0);
            vertexCount++;
            // ensureCommand above guarantees commandSize is at least 1.
            commandCount[commandSize - 1]++;
        }

        private boolean matchesGeometry(GeoModel model) {
            // Quick rejection when the number of root bones changed.
            if (model.topLevelBones.size() != topLevelBoneCount) return false;
            matchBone = 0;
            matchCube = 0;
            for (int i = 0; i < topLevelBoneCount; i++) {
                if (!matchesBone(model.topLevelBones.get(i))) return false;
            }
            // Also fails when the model now has fewer bones or cubes than were recorded.
            return matchBone == boneCount && matchCube == cubeCount;
        }

        private boolean matchesBone(GeoBone bone) {
            // Bones must be the same objects in the same preorder positions with unchanged child
            // and cube counts; visibility is not compared because the shader handles it on each
            // draw.
            if (matchBone >= boneCount || bones[matchBone] != bone
                    || boneChildCounts[matchBone] != bone.childBones.size()
                    || boneCubeCounts[matchBone] != bone.childCubes.size()) {
                return false;
            }
            final String name = bone.getName();
            final boolean depthWrite = name == null || name.length() < 2 || name.charAt(0) != 'O' || name.charAt(1) != 'P';
            // A change in the "OP" prefix changes the draw commands, so it forces a rebuild.
            if (boneDepthWrite[matchBone] != depthWrite) return false;
            matchBone++;

            for (int i = 0, childCubeCount = bone.childCubes.size(); i < childCubeCount; i++) {
                if (!matchesCube(bone.childCubes.get(i))) return false;
            }
            for (int i = 0, childCount = bone.childBones.size(); i < childCount; i++) {
                if (!matchesBone(bone.childBones.get(i))) return false;
            }
            return true;
        }

        private boolean matchesCube(GeoCube cube) {
            // Raw-bit comparison catches any change, so 0.0 and -0.0 count as different and
            // trigger a rebuild.
            if (matchCube >= cubeCount || cubes[matchCube] != cube) return false;
            final int offset = matchCube++ * 9;
            return cubeState[offset] == Float.floatToRawIntBits(cube.pivot.x)
                    && cubeState[offset + 1] == Float.floatToRawIntBits(cube.pivot.y)
                    && cubeState[offset + 2] == Float.floatToRawIntBits(cube.pivot.z)
                    && cubeState[offset + 3] == Float.floatToRawIntBits(cube.rotation.x)
                    && cubeState[offset + 4] == Float.floatToRawIntBits(cube.rotation.y)
                    && cubeState[offset + 5] == Float.floatToRawIntBits(cube.rotation.z)
                    && cubeState[offset + 6] == Float.floatToRawIntBits(cube.size.x)
                    && cubeState[offset + 7] == Float.floatToRawIntBits(cube.size.y)
                    && cubeState[offset + 8] == Float.floatToRawIntBits(cube.size.z);
        }

        private void writePose(GeoModel model, FloatBuffer matricesBuffer, FloatBuffer normalsBuffer, FloatBuffer visibilityBuffer) {
            // Buffers are cleared, filled in bone preorder and flipped, so their remaining counts
            // equal the number of bones written.
            matricesBuffer.clear();
            normalsBuffer.clear();
            visibilityBuffer.clear();
            poseBone = 0;
            final MatrixStack matrices = MATRIX_STACK.get();
            // The stack starts from identity so each bone matrix is model-space, matching rest
            // geometry that carries only each cube's own rotation.
            matrices.reset();
            for (int i = 0; i < topLevelBoneCount; i++) {
                writeBonePose(model.topLevelBones.get(i), matrices, true, matricesBuffer, normalsBuffer, visibilityBuffer);
            }
            matricesBuffer.flip();
            normalsBuffer.flip();
            visibilityBuffer.flip();
        }

        private void writeBonePose(GeoBone bone, MatrixStack matrices, boolean parentVisible,
                FloatBuffer matricesBuffer, FloatBuffer normalsBuffer, FloatBuffer visibilityBuffer) {
            // Guards against the hierarchy changing between prepare and this walk; the exception
            // is caught in GpuSkinning.render, which turns skinning off.
            if (poseBone >= boneCount || bones[poseBone] != bone) {
                throw new IllegalStateException("Animated model hierarchy changed while writing GPU pose");
            }
            poseBone++;
            matrices.push();
            matrices.translate(bone);
            matrices.moveToPivot(bone);
            matrices.rotate(bone);
            matrices.scale(bone);
            matrices.moveBackFromPivot(bone);
            final Matrix4f modelMatrix = matrices.getModelMatrix();
            // Written column by column (m00, m10, m20, m30 is the first column), matching GLSL's
            // column-major mat4 with transpose false.
            matricesBuffer.put(modelMatrix.m00).put(modelMatrix.m10).put(modelMatrix.m20).put(modelMatrix.m30);
            matricesBuffer.put(modelMatrix.m01).put(modelMatrix.m11).put(modelMatrix.m21).put(modelMatrix.m31);
            matricesBuffer.put(modelMatrix.m02).put(modelMatrix.m12).put(modelMatrix.m22).put(modelMatrix.m32);
            matricesBuffer.put(modelMatrix.m03).put(modelMatrix.m13).put(modelMatrix.m23).put(modelMatrix.m33);
            final Matrix3f normalMatrix = matrices.getNormalMatrix();
            // Same column order for the 3x3 normal matrix.
            normalsBuffer.put(normalMatrix.m00).put(normalMatrix.m10).put(normalMatrix.m20);
            normalsBuffer.put(normalMatrix.m01).put(normalMatrix.m11).put(normalMatrix.m21);
            normalsBuffer.put(normalMatrix.m02).put(normalMatrix.m12).put(normalMatrix.m22);
            // A hidden parent hides every descendant, matching the CPU path that skips whole
            // hidden subtrees.
            final boolean visible = parentVisible && !bone.isHidden;
            visibilityBuffer.put(visible ? 1.0F : 0.0F);

            for (int i = 0, childCount = bone.childBones.size(); i < childCount; i++) {
                writeBonePose(bone.childBones.get(i), matrices, visible, matricesBuffer, normalsBuffer, visibilityBuffer);
            }
            matrices.pop();
        }

        private void draw(boolean useVertexArray) {
            // A model with no vertices issues no draw.
            if (vertexCount == 0) return;
            if (useVertexArray) {
                drawVertexArray();
                return;
            }
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
            // Enabled here and disabled again by GpuSkinning.draw after use.
            for (int attribute = 0; attribute < GpuSkinning.REQUIRED_ATTRIBUTES; attribute++) GL20.glEnableVertexAttribArray(attribute);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, SKINNED_BYTES_PER_VERTEX, 0L);
            GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, SKINNED_BYTES_PER_VERTEX, 12L);
            GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, SKINNED_BYTES_PER_VERTEX, 20L);
            GL20.glVertexAttribPointer(3, 1, GL11.GL_FLOAT, false, SKINNED_BYTES_PER_VERTEX, 32L);
            // The flag bytes are not normalized, so the shader sees 0.0 or 1.0 and tests them
            // against 0.5.
            GL20.glVertexAttribPointer(4, 3, GL11.GL_BYTE, false, SKINNED_BYTES_PER_VERTEX, 36L);
            for (int i = 0; i < commandSize; i++) {
                // The depth mask is set per command only when some bone disabled depth writes;
                // GpuSkinning.draw pushed the depth-buffer bit in exactly that case.
                if (changesDepthMask) GL11.glDepthMask(commandDepthWrite[i]);
                GL11.glDrawArrays(GL11.GL_QUADS, commandFirst[i], commandCount[i]);
            }
        }

        private boolean changesDepthMask() {
            return changesDepthMask;
        }

        private void drawVertexArray() {
            ensureVertexArray();
            // The caller's vertex array object is restored after drawing.
            final int previousVertexArray = GeoVboCache.getGlInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            GL30.glBindVertexArray(vertexArrayId);
            try {
                drawCommands();
            } finally {
                GL30.glBindVertexArray(previousVertexArray);
            }
        }

        private void ensureVertexArray() {
            if (vertexArrayId != 0) return;
            // Built once on first draw; its attribute pointers record bufferId, and rebuild keeps
            // that buffer name.
            final int previousVertexArray = GeoVboCache.getGlInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            final int previousArrayBuffer = GeoVboCache.getGlInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            vertexArrayId = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vertexArrayId);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
            try {
                for (int attribute = 0; attribute < GpuSkinning.REQUIRED_ATTRIBUTES; attribute++) GL20.glEnableVertexAttribArray(attribute);
                configureVertexAttributes();
            } finally {
                GL30.glBindVertexArray(previousVertexArray);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            }
        }

        private void configureVertexAttributes() {
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, SKINNED_BYTES_PER_VERTEX, 0L);
            GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, SKINNED_BYTES_PER_VERTEX, 12L);
            GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, SKINNED_BYTES_PER_VERTEX, 20L);
            GL20.glVertexAttribPointer(3, 1, GL11.GL_FLOAT, false, SKINNED_BYTES_PER_VERTEX, 32L);
            GL20.glVertexAttribPointer(4, 3, GL11.GL_BYTE, false, SKINNED_BYTES_PER_VERTEX, 36L);
        }

        private void drawCommands() {
            for (int i = 0; i < commandSize; i++) {
                if (changesDepthMask) GL11.glDepthMask(commandDepthWrite[i]);
                GL11.glDrawArrays(GL11.GL_QUADS, commandFirst[i], commandCount[i]);
            }
        }

        private void ensureCommand(boolean depthWrite) {
            // Example: bones with depth writes on, off, on produce three commands;
            // changesDepthMask becomes true at the second.
            if (commandSize > 0 && commandDepthWrite[commandSize - 1] == depthWrite) return;
            if (commandSize == commandFirst.length) {
                // Doubles when full: starting from 4 slots, a fifth command grows the arrays to 8.
                final int newSize = commandSize * 2;
                commandFirst = Arrays.copyOf(commandFirst, newSize);
                commandCount = Arrays.copyOf(commandCount, newSize);
                commandDepthWrite = Arrays.copyOf(commandDepthWrite, newSize);
            }
            commandFirst[commandSize] = vertexCount;
            commandCount[commandSize] = 0;
            commandDepthWrite[commandSize] = depthWrite;
            changesDepthMask |= !depthWrite;
            commandSize++;
        }

        private void ensureBufferCapacity(int required) {
            if (buffer.capacity() >= required) return;
            int capacity = buffer.capacity();
            while (capacity < required) capacity *= 2;
            final ByteBuffer replacement = BufferUtils.createByteBuffer(capacity);
            // flip then put copies exactly the bytes written so far and leaves the replacement
            // positioned after them, so writing continues where it stopped.
            buffer.flip();
            replacement.put(buffer);
            buffer = replacement;
        }

        private void ensureBoneCapacity(int required) {
            if (bones.length >= required) return;
            // Example: a 33rd bone grows capacity from 32 to 64, and all four parallel arrays are
            // resized together.
            int capacity = bones.length * 2;
            while (capacity < required) capacity *= 2;
            bones = Arrays.copyOf(bones, capacity);
            boneChildCounts = Arrays.copyOf(boneChildCounts, capacity);
            boneCubeCounts = Arrays.copyOf(boneCubeCounts, capacity);
            boneDepthWrite = Arrays.copyOf(boneDepthWrite, capacity);
        }

        private void ensureCubeCapacity(int required) {
            if (cubes.length >= required) return;
            int capacity = cubes.length * 2;
            while (capacity < required) capacity *= 2;
            cubes = Arrays.copyOf(cubes, capacity);
            // cubeState keeps nine ints per cube slot.
            cubeState = Arrays.copyOf(cubeState, capacity * 9);
        }

        private void delete() {
            // Deleting the GL objects and the layout snapshot makes the next prepare rebuild from
            // scratch.
            if (vertexArrayId != 0) {
                GL30.glDeleteVertexArrays(vertexArrayId);
                vertexArrayId = 0;
            }
            if (bufferId != 0) {
                GL15.glDeleteBuffers(bufferId);
                bufferId = 0;
            }
            for (int i = 0; i < boneCount; i++) bones[i] = null;
            for (int i = 0; i < cubeCount; i++) cubes[i] = null;
            boneCount = 0;
            cubeCount = 0;
            vertexCount = 0;
            commandSize = 0;
            changesDepthMask = false;
        }
    }

    /**
     * Per-model state: the skinned entry, the static entry, and either the pose cache or the
     * streaming entry, plus the hit-rate counters that switch between those two.
     */
    private static final class ModelCache {
        /**
         * Holds up to MAX_CACHED_POSES baked poses; size counts the filled slots, which stay
         * packed at the front.
         */
        private final VboEntry[] entries = new VboEntry[MAX_CACHED_POSES];
        private SkinnedVboEntry skinnedEntry;
        private VboEntry staticEntry;
        private VboEntry streamingEntry;
        /**
         * The fingerprint from the previous probe while streaming; probeFingerprintSize 0 means
         * there was no previous probe.
         */
        private int[] probeFingerprint = new int[0];
        private int probeFingerprintSize;
        private int size;
        /**
         * Counters for the current window of CACHE_EVALUATION_RENDERS lookups.
         */
        private int lookupCount;
        private int hitCount;
        private int streamingRenderCount;
        private boolean streaming;

        private VboEntry staticEntry() {
            // Created on demand; removeExpired sets it back to null after it sits unused past the
            // threshold.
            if (staticEntry == null) staticEntry = new VboEntry();
            return staticEntry;
        }

        private SkinnedVboEntry skinnedEntry() {
            if (skinnedEntry == null) skinnedEntry = new SkinnedVboEntry();
            return skinnedEntry;
        }

        private boolean isStreaming() {
            return streaming;
        }

        private VboEntry streamingEntry() {
            // On entering streaming the cached poses are deleted, since they are not searched
            // while streaming lasts.
            if (streamingEntry == null) {
                // Streaming replaces the cached pose history with a single entry.
                for (int i = 0; i < size; i++) {
                    entries[i].delete();
                    entries[i] = null;
                }
                size = 0;
                streamingEntry = new VboEntry();
            }
            return streamingEntry;
        }

        private void recordLookup(boolean hit) {
            lookupCount++;
            if (hit) hitCount++;
            if (lookupCount < CACHE_EVALUATION_RENDERS) return;

            // Example: 40 misses in 64 lookups give 4000 / 64 = 62 percent, at least 60, so the
            // model switches to streaming; 38 misses give 59 and caching continues.
            final int missPercent = ((lookupCount - hitCount) * 100) / lookupCount;
            if (missPercent >= MAX_CACHE_MISSES_PERCENT) {
                streaming = true;
                // The counters restart so the first probe comes 32 renders into streaming.
                streamingRenderCount = 0;
                probeFingerprintSize = 0;
            }
            // Each window is judged on its own.
            lookupCount = 0;
            hitCount = 0;
        }

        private boolean shouldProbe() {
            // Example: renders 32, 64, 96 and so on probe.
            return ++streamingRenderCount % STREAM_PROBE_INTERVAL == 0;
        }

        private void probe(PoseFingerprint pose) {
            // A match needs the same pose at two probes 32 renders apart.
            if (probeFingerprintSize == pose.size) {
                boolean matches = true;
                for (int i = 0; i < pose.size; i++) {
                    if (probeFingerprint[i] != pose.values[i]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    // The streaming entry already holds this pose's geometry, so it becomes cache
                    // slot 0 with the fingerprint instead of being rebuilt; the slots were emptied
                    // when streaming began.
                    streamingEntry.setFingerprint(pose);
                    entries[0] = streamingEntry;
                    size = 1;
                    streamingEntry = null;
                    streaming = false;
                    // The hit-rate window restarts, so caching gets a fresh 64 lookups before it
                    // can switch back.
                    lookupCount = 0;
                    hitCount = 0;
                    probeFingerprintSize = 0;
                    return;
                }
            }
            // A non-matching probe becomes the reference for the next one; the array only grows.
            if (probeFingerprint.length < pose.size) probeFingerprint = new int[pose.size];
            System.arraycopy(pose.values, 0, probeFingerprint, 0, pose.size);
            probeFingerprintSize = pose.size;
        }

        private VboEntry find(PoseFingerprint fingerprint) {
            // Linear scan over at most eight entries, comparing whole fingerprints.
            for (int i = 0; i < size; i++) {
                if (entries[i].matches(fingerprint)) return entries[i];
            }
            return null;
        }

        private VboEntry acquire() {
            // Free slots are filled first.
            if (size < entries.length) {
                final VboEntry entry = new VboEntry();
                entries[size++] = entry;
                return entry;
            }
            // When full, the entry with the smallest lastUsedOrder is reused; the caller
            // overwrites its geometry and fingerprint.
            VboEntry oldest = entries[0];
            for (int i = 1; i < size; i++) {
                if (entries[i].lastUsedOrder < oldest.lastUsedOrder) oldest = entries[i];
            }
            return oldest;
        }

        private void removeExpired() {
            // Each kind of entry expires after CLEAN_THRESHOLD_TICKS (1200) ticks without use.
            if (skinnedEntry != null && clientTick - skinnedEntry.lastUsedTick >= CLEAN_THRESHOLD_TICKS) {
                skinnedEntry.delete();
                skinnedEntry = null;
            }
            if (staticEntry != null && clientTick - staticEntry.lastUsedTick >= CLEAN_THRESHOLD_TICKS) {
                staticEntry.delete();
                staticEntry = null;
            }
            if (streamingEntry != null && clientTick - streamingEntry.lastUsedTick >= CLEAN_THRESHOLD_TICKS) {
                streamingEntry.delete();
                streamingEntry = null;
                // Losing the streaming entry also ends streaming, so the next render starts with a
                // fingerprint lookup.
                streaming = false;
            }
            // Iterating backwards lets a removed slot be refilled from the end, whose entry has
            // already been checked.
            for (int i = size - 1; i >= 0; i--) {
                final VboEntry entry = entries[i];
                if (clientTick - entry.lastUsedTick >= CLEAN_THRESHOLD_TICKS) {
                    entry.delete();
                    // Swap-remove keeps filled slots packed at the front.
                    entries[i] = entries[--size];
                    entries[size] = null;
                }
            }
        }

        private void delete() {
            if (skinnedEntry != null) {
                skinnedEntry.delete();
                skinnedEntry = null;
            }
            if (staticEntry != null) {
                staticEntry.delete();
                staticEntry = null;
            }
            if (streamingEntry != null) {
                streamingEntry.delete();
                streamingEntry = null;
            }
            for (int i = 0; i < size; i++) {
                entries[i].delete();
                entries[i] = null;
            }
            size = 0;
        }

        private boolean isEmpty() {
            // tick removes the cache from MODELS when this returns true.
            return skinnedEntry == null && staticEntry == null && streamingEntry == null && size == 0;
        }
    }

    /**
     * Baked geometry for one pose, a static model or a streaming model, with its GL buffer,
     * staging buffer and draw commands.
     */
    private static final class VboEntry {
        private int bufferId;
        private ByteBuffer buffer;
        /**
         * The pose this buffer was baked from; fingerprintSize 0 means none, as for static and
         * streaming entries.
         */
        private int[] fingerprint = new int[0];
        private int fingerprintSize;
        /**
         * Draw ranges split where the depth-write flag changes.
         */
        private int[] commandFirst = new int[4];
        private int[] commandCount = new int[4];
        private boolean[] commandDepthWrite = new boolean[4];
        private int commandSize;
        private int vertexCount;
        /**
         * Bytes of storage held by the GL buffer; upload reallocates only when the data outgrows
         * it.
         */
        private int allocatedBytes;
        private int lastUsedTick;
        private long lastUsedOrder;

        private boolean matches(PoseFingerprint other) {
            // Sizes are compared first so fingerprints of different lengths never match.
            if (fingerprintSize != other.size) return false;
            for (int i = 0; i < fingerprintSize; i++) {
                if (fingerprint[i] != other.values[i]) return false;
            }
            return true;
        }

        private boolean isUploaded() {
            return bufferId != 0;
        }

        /**
         * Entries are instanced only when they are drawn with a single depth-writing command.
         */
        private boolean isInstanceSafe() {
            return commandSize == 1 && commandDepthWrite[0];
        }

        /** Adopts the pose fingerprint when a streaming model becomes cacheable again. */
        private void setFingerprint(PoseFingerprint pose) {
            ensureFingerprintCapacity(pose.size);
            System.arraycopy(pose.values, 0, fingerprint, 0, pose.size);
            fingerprintSize = pose.size;
        }

        private void upload(GeoModel model, PoseFingerprint pose) {
            // Capacity is ensured before building so the fingerprint copy at the end only copies.
            if (pose != null) ensureFingerprintCapacity(pose.size);
            buildGeometry(this, model);
            // The GL buffer name is created once and reused by later uploads.
            if (bufferId == 0) bufferId = GL15.glGenBuffers();
            final int previousArrayBuffer = GeoVboCache.getGlInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
            try {
                // Example: 100 vertices are 2400 bytes in the 6144-byte staging buffer; the first
                // upload allocates 6144 GL bytes, and later uploads up to that size only call
                // SubData.
                if (allocatedBytes < buffer.remaining()) {
                    allocatedBytes = buffer.capacity();
                    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, allocatedBytes, GL15.GL_DYNAMIC_DRAW);
                }
                GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, buffer);
            } finally {
                // The caller's array-buffer binding is restored after the upload.
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            }
            // A null pose marks an entry that must not match any lookup.
            if (pose == null) {
                fingerprintSize = 0;
            } else {
                System.arraycopy(pose.values, 0, fingerprint, 0, pose.size);
                fingerprintSize = pose.size;
            }
        }

        private void beginBuild() {
            // Resets the command list and vertex count; the staging buffer is allocated once and
            // reused.
            vertexCount = 0;
            commandSize = 0;
            // 256 vertices of 24 bytes, 6144 bytes at first.
            if (buffer == null) buffer = BufferUtils.createByteBuffer(256 * BYTES_PER_VERTEX);
            buffer.clear();
        }

        private void finishBuild() {
            buffer.flip();
        }

        private void vertex(boolean depthWrite, float x, float y, float z, float u, float v, int normal) {
            ensureBufferCapacity(buffer.position() + BYTES_PER_VERTEX);
            // A new command begins whenever the depth-write flag differs from the previous
            // vertex's.
            ensureCommand(depthWrite);
            // Matches the 24-byte layout read by draw and drawInstanced: position at 0, UV at 12,
            // packed normal at 20.
            buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(u).putFloat(v).putInt(normal);
            vertexCount++;
            commandCount[commandSize - 1]++;
        }

        private void ensureCommand(boolean depthWrite) {
            if (commandSize > 0 && commandDepthWrite[commandSize - 1] == depthWrite) return;
            // Arrays start at 4 and double when full.
            if (commandSize == commandFirst.length) {
                final int newSize = commandSize * 2;
                commandFirst = Arrays.copyOf(commandFirst, newSize);
                commandCount = Arrays.copyOf(commandCount, newSize);
                commandDepthWrite = Arrays.copyOf(commandDepthWrite, newSize);
            }
            commandFirst[commandSize] = vertexCount;
            commandCount[commandSize] = 0;
            commandDepthWrite[commandSize] = depthWrite;
            commandSize++;
        }

        private void ensureBufferCapacity(int required) {
            if (buffer.capacity() >= required) return;
            int newCapacity = buffer.capacity();
            while (newCapacity < required) newCapacity *= 2;
            // Example: the 257th vertex needs 6168 bytes, so capacity doubles from 6144 to 12288
            // and the bytes written so far are copied over.
            final ByteBuffer replacement = BufferUtils.createByteBuffer(newCapacity);
            buffer.flip();
            replacement.put(buffer);
            buffer = replacement;
        }

        private void ensureFingerprintCapacity(int required) {
            if (fingerprint.length >= required) return;
            // Old contents are not copied because callers overwrite the whole range right after.
            int newSize = Math.max(1, fingerprint.length);
            while (newSize < required) newSize *= 2;
            fingerprint = new int[newSize];
        }

        private void draw(float red, float green, float blue, float alpha) {
            // Only the current color is saved; the array buffer binding and depth mask are restored explicitly.
            if (vertexCount == 0) return;
            final int previousArrayBuffer = GeoVboCache.getGlInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            GL11.glPushAttrib(GL11.GL_CURRENT_BIT);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
            try {
                GL11.glColor4f(red, green, blue, alpha);
                // Uses fixed-function client arrays on this entry's buffer; byte normals given to
                // glNormalPointer are mapped by GL into the range -1 to 1.
                GL11.glVertexPointer(3, GL11.GL_FLOAT, BYTES_PER_VERTEX, 0L);
                GL11.glTexCoordPointer(2, GL11.GL_FLOAT, BYTES_PER_VERTEX, 12L);
                GL11.glNormalPointer(GL11.GL_BYTE, BYTES_PER_VERTEX, 20L);

                GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
                GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                GL11.glEnableClientState(GL11.GL_NORMAL_ARRAY);
                for (int i = 0; i < commandSize; i++) {
                    // Depth writes follow each command; finally sets the mask back to true.
                    GL11.glDepthMask(commandDepthWrite[i]);
                    GL11.glDrawArrays(GL11.GL_QUADS, commandFirst[i], commandCount[i]);
                }
            } finally {
                GL11.glDepthMask(true);
                // Client arrays are disabled in finally so nothing stays enabled if a draw call
                // throws.
                GL11.glDisableClientState(GL11.GL_NORMAL_ARRAY);
                GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
                GL11.glPopAttrib();
            }
        }

        /**
         * Draws this entry through generic vertex attributes 0-2 while the batch has
         * the per-instance attributes bound.
         */
        private void drawInstanced(int instanceCount, InstanceBatch batch) {
            // An empty entry or an empty run issues no draw.
            if (vertexCount == 0 || instanceCount == 0) return;
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
            GL20.glEnableVertexAttribArray(0);
            GL20.glEnableVertexAttribArray(1);
            GL20.glEnableVertexAttribArray(2);
            // Attributes 0-2 are per-vertex, so reset any divisor left on them.
            batch.setDivisor(0, 0);
            batch.setDivisor(1, 0);
            batch.setDivisor(2, 0);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, BYTES_PER_VERTEX, 0L);
            GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, BYTES_PER_VERTEX, 12L);
            // Normals are normalized bytes, so 127 reaches the shader as 1.0.
            GL20.glVertexAttribPointer(2, 3, GL11.GL_BYTE, true, BYTES_PER_VERTEX, 20L);
            for (int i = 0; i < commandSize; i++) {
                GL11.glDepthMask(commandDepthWrite[i]);
                batch.drawArrays(commandFirst[i], commandCount[i], instanceCount);
            }
            // The mask is left writing again after the last command.
            GL11.glDepthMask(true);
        }

        private void delete() {
            // bufferId and allocatedBytes are reset in finally so the entry counts as not uploaded
            // even if deletion throws.
            if (bufferId != 0) {
                try {
                    GL15.glDeleteBuffers(bufferId);
                } finally {
                    bufferId = 0;
                    allocatedBytes = 0;
                }
            }
            // Clearing the size stops a deleted entry from matching any pose.
            fingerprintSize = 0;
        }
    }

    /**
     * Captures a model's bone identities, transforms, visibility and cube geometry
     * as an int signature used to find cached poses.
     */
    private static final class PoseFingerprint {
        /**
         * Starts at 128 ints and doubles in add as larger models are captured.
         */
        private int[] values = new int[128];
        private int size;

        private void capture(GeoModel model) {
            // Each capture writes from index 0, so the object can be reused on every render.
            size = 0;
            // Structural counts (root bones, cubes per bone, children per bone) are included so
            // the sequence also encodes the hierarchy's shape.
            add(model.topLevelBones.size());
            for (int i = 0, boneCount = model.topLevelBones.size(); i < boneCount; i++) {
                captureBone(model.topLevelBones.get(i));
            }
        }

        private void captureBone(GeoBone bone) {
            // The bone's identity hash code ties the signature to this object rather than to its
            // values alone.
            add(System.identityHashCode(bone));
            add(bone.isHidden ? 1 : 0);
            // A hidden bone records only its identity and flag; its transform and subtree are
            // skipped, matching the CPU build that draws nothing for it, so changes under a hidden
            // bone cause no misses.
            if (bone.isHidden) return;
            addFloat(bone.getPositionX());
            addFloat(bone.getPositionY());
            addFloat(bone.getPositionZ());
            addFloat(bone.getRotationX());
            addFloat(bone.getRotationY());
            addFloat(bone.getRotationZ());
            addFloat(bone.getScaleX());
            addFloat(bone.getScaleY());
            addFloat(bone.getScaleZ());
            addFloat(bone.getPivotX());
            addFloat(bone.getPivotY());
            addFloat(bone.getPivotZ());

            final String name = bone.getName();
            // The "OP" flag is captured because it decides depth writes and so the draw commands.
            add(name != null && name.length() >= 2 && name.charAt(0) == 'O' && name.charAt(1) == 'P' ? 1 : 0);
            add(bone.childCubes.size());
            for (int i = 0, cubeCount = bone.childCubes.size(); i < cubeCount; i++) {
                final GeoCube cube = bone.childCubes.get(i);
                add(System.identityHashCode(cube));
                addFloat(cube.pivot.x);
                addFloat(cube.pivot.y);
                addFloat(cube.pivot.z);
                addFloat(cube.rotation.x);
                addFloat(cube.rotation.y);
                addFloat(cube.rotation.z);
                addFloat(cube.size.x);
                addFloat(cube.size.y);
                addFloat(cube.size.z);
            }
            add(bone.childBones.size());
            for (int i = 0, childCount = bone.childBones.size(); i < childCount; i++) captureBone(bone.childBones.get(i));
        }

        private void addFloat(float value) {
            // Raw bits make the comparison exact; any change in a float, including its sign bit,
            // gives a different fingerprint.
            add(Float.floatToRawIntBits(value));
        }

        private void add(int value) {
            // Doubling growth: the 129th value grows the array from 128 to 256.
            if (size == values.length) values = Arrays.copyOf(values, size * 2);
            values[size++] = value;
        }
    }
}
