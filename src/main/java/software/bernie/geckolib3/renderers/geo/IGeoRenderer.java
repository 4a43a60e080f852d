package software.bernie.geckolib3.renderers.geo;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.opengl.GL11;

import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoCube;
import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.geo.render.built.GeoQuad;
import software.bernie.geckolib3.geo.render.built.GeoVertex;
import software.bernie.geckolib3.util.MatrixStack;

/**
 * Draws a model's current pose under the current GL model-view: through {@link GeoVboCache} where it can,
 * else through the Tessellator. GeoVboCache checks by reflection which defaults a renderer keeps: one that
 * overrides renderRecursively or renderCube always takes the Tessellator path, one that overrides
 * renderEarly, renderLate or renderAfter is never instanced.
 */
public interface IGeoRenderer<T> {
    /** The transform stack of the Tessellator path; rendering runs on the one GL thread. */
    MatrixStack MATRIX_STACK = new MatrixStack();

    /**
     * Returns whether the model was drawn through the VBO path. canRender runs before the hooks and
     * renderPrechecked repeats it when a hook is overridden, since a hook may change the GL state it reads.
     * The Tessellator draws where the VBO path was refused or failed.
     */
    default boolean render(GeoModel model, T animatable, float partialTicks, float red, float green, float blue,
            float alpha) {
        boolean vbo = GeoVboCache.canRender(this);
        renderEarly(animatable, partialTicks, red, green, blue, alpha);
        renderLate(animatable, partialTicks, red, green, blue, alpha);
        vbo = vbo && GeoVboCache.renderPrechecked(this, model, red, green, blue, alpha, false);
        if (!vbo) {
            final Tessellator tessellator = Tessellator.getInstance();
            MATRIX_STACK.reset();
            tessellator.begin();
            for (GeoBone bone : model.topLevelBones) renderRecursively(tessellator, bone, red, green, blue, alpha);
            tessellator.draw();
        }
        renderAfter(animatable, partialTicks, red, green, blue, alpha);
        return vbo;
    }

    /**
     * Draws the bone's cubes, then its children, under the bone's transform, as GeoVboCache.buildBone does.
     * A hidden bone keeps its transform but draws nothing, children included. The cubes of a bone whose name
     * starts with "OP" draw without depth writes: the mask acts when the Tessellator draws, so the quads
     * before them are drawn first.
     */
    default void renderRecursively(Tessellator tessellator, GeoBone bone, float red, float green, float blue,
            float alpha) {
        MATRIX_STACK.push();
        MATRIX_STACK.translate(bone);
        MATRIX_STACK.moveToPivot(bone);
        MATRIX_STACK.rotate(bone);
        MATRIX_STACK.scale(bone);
        MATRIX_STACK.moveBackFromPivot(bone);
        if (!bone.isHidden) {
            final String name = bone.getName();
            final boolean depthWrite = name == null || !name.startsWith("OP");
            if (!depthWrite) {
                tessellator.draw();
                GL11.glPushAttrib(GL11.GL_DEPTH_BUFFER_BIT);
                GL11.glDepthMask(false);
                tessellator.begin();
            }
            for (GeoCube cube : bone.childCubes) renderCube(tessellator, cube, red, green, blue, alpha);
            if (!depthWrite) {
                tessellator.draw();
                GL11.glPopAttrib();
                tessellator.begin();
            }
            for (GeoBone child : bone.childBones) renderRecursively(tessellator, child, red, green, blue, alpha);
        }
        MATRIX_STACK.pop();
    }

    /**
     * Adds the cube's quads that face the eye, in model space, as GeoVboCache.buildCube builds them: the
     * cube turned about its own pivot, normals through the normal matrix, and for a cube flat along an axis
     * the normal components of the other two axes turned positive.
     */
    default void renderCube(Tessellator tessellator, GeoCube cube, float red, float green, float blue,
            float alpha) {
        final boolean rotated = cube.rotation.x != 0 || cube.rotation.y != 0 || cube.rotation.z != 0;
        if (rotated) {
            MATRIX_STACK.push();
            MATRIX_STACK.moveToPivot(cube);
            MATRIX_STACK.rotate(cube);
            MATRIX_STACK.moveBackFromPivot(cube);
        }
        final Matrix4f modelMatrix = MATRIX_STACK.getModelMatrix();
        final Matrix3f normalMatrix = MATRIX_STACK.getNormalMatrix();
        final Matrix4f eyeMatrix = BackFaceCulling.eyeMatrix(modelMatrix);
        final boolean fixNX = cube.size.y == 0 || cube.size.z == 0;
        final boolean fixNY = cube.size.x == 0 || cube.size.z == 0;
        final boolean fixNZ = cube.size.x == 0 || cube.size.y == 0;

        for (GeoQuad quad : cube.quads) {
            if (quad == null || !BackFaceCulling.facesEye(quad, eyeMatrix)) continue;
            final Vector3f normal = new Vector3f(quad.normal.func_177958_n(), quad.normal.func_177956_o(),
                    quad.normal.func_177952_p());
            normalMatrix.transform(normal);
            if (fixNX && normal.x < 0) normal.x = -normal.x;
            if (fixNY && normal.y < 0) normal.y = -normal.y;
            if (fixNZ && normal.z < 0) normal.z = -normal.z;
            for (GeoVertex vertex : quad.vertices) {
                final Point3f position = new Point3f(vertex.position);
                modelMatrix.transform(position);
                tessellator.vertex(position.x, position.y, position.z, vertex.textureU, vertex.textureV,
                        red, green, blue, alpha, normal.x, normal.y, normal.z);
            }
        }
        if (rotated) MATRIX_STACK.pop();
    }

    default void renderEarly(T animatable, float partialTicks, float red, float green, float blue, float alpha) {
    }

    default void renderLate(T animatable, float partialTicks, float red, float green, float blue, float alpha) {
    }

    default void renderAfter(T animatable, float partialTicks, float red, float green, float blue, float alpha) {
    }
}
