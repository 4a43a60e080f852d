/*
 * Checks that AnimationProcessor poses bones the same way HeadlessGeoQuery computes them. Both use
 * the GEO and ANIM strings from HeadlessGeoQueryTest. The processor works on a built GeoModel
 * whose AnimationController plays "turn", and the query reads the strings directly. After each
 * processor pass at a given tick, the arm's pivot is pushed through its bone chain with
 * MatrixStack. The result is compared with the query's position at tick / 20 seconds.
 */
package software.bernie.geckolib3.core.processor;

import static org.junit.Assert.assertEquals;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import com.google.gson.JsonParser;

import net.minecraft.util.ResourceLocation;

import org.junit.Test;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.geo.raw.pojo.Converter;
import software.bernie.geckolib3.geo.raw.tree.RawGeometryTree;
import software.bernie.geckolib3.geo.render.GeoBuilder;
import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.headless.HeadlessGeoQuery;
import software.bernie.geckolib3.headless.HeadlessGeoQueryTest;
import software.bernie.geckolib3.util.MatrixStack;
import software.bernie.geckolib3.util.json.JsonAnimationUtils;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

public class AnimationProcessorTest {
    /** The posed arm's pivot in model space, by the bone transform chain. */
    private static Vector3f armPosition(GeoBone arm) {
        // Walks parent links from the arm up to the top bone, prepending each one, so the list
        // runs root first. Each parent's transform then wraps its children's.
        List<GeoBone> chain = new ArrayList<>();
        for (GeoBone b = arm; b != null; b = b.parent) {
            chain.add(0, b);
        }
        MatrixStack stack = new MatrixStack();
        for (GeoBone b : chain) {
            // The order of steps for each bone is translate, move to the pivot, rotate, scale,
            // then move back. This makes rotation and scale act about the bone's pivot, not the
            // model origin.
            stack.translate(b);
            stack.moveToPivot(b);
            stack.rotate(b);
            stack.scale(b);
            stack.moveBackFromPivot(b);
        }
        // Rotation points are in pixels; dividing by 16 gives blocks, the unit the query returns.
        // w = 1 makes the matrix's translation apply to the point.
        Vector4f p = new Vector4f(arm.rotationPointX / 16, arm.rotationPointY / 16, arm.rotationPointZ / 16, 1);
        stack.getModelMatrix().transform(p);
        return new Vector3f(p.x, p.y, p.z);
    }

    @Test
    public void posesBonesAsHeadlessQuery() throws Exception {
        GeoModel model = GeoBuilder.getGeoBuilder("t").constructGeoModel(RawGeometryTree.parseHierarchy(
                Converter.fromJsonString(HeadlessGeoQueryTest.GEO), new ResourceLocation("t", "geo")));
        GeoBone root = model.getBone("root").get();
        GeoBone arm = model.getBone("arm").get();
        MolangParser parser = new MolangParser();
        AnimationProcessor<IAnimatable> processor = new AnimationProcessor<>(parser);
        processor.registerModelRenderer(root);
        processor.registerModelRenderer(arm);
        AnimationController<IAnimatable> controller = new AnimationController<>(new IAnimatable() {}, "main");
        controller.setAnimation(JsonAnimationUtils.deserializeJsonToAnimation(new AbstractMap.SimpleEntry<>("turn",
                new JsonParser().parse(HeadlessGeoQueryTest.ANIM).getAsJsonObject().getAsJsonObject("animations").get("turn")), parser));
        AnimationData data = new AnimationData();
        data.addAnimationController(controller);
        // A pass before any tick is set starts the controller on its animation. The checks below
        // then treat tick / 20 as the animation's time in seconds.
        processor.process(data);

        HeadlessGeoQuery query = HeadlessGeoQuery.load(HeadlessGeoQueryTest.GEO, HeadlessGeoQueryTest.ANIM, "t");
        // Tick 10 is 0.5 s, in the middle of "turn", whose keys run from 0 to 1.0 s. Tick 30 is
        // 1.5 s, past its end, so the held end pose is compared too.
        for (int tick : new int[] {10, 30}) {
            data.tick = tick;
            processor.process(data);
            Vector3f expected = query.boneLocalPosition("turn", "arm", tick / 20.0);
            Vector3f actual = armPosition(arm);
            assertEquals(expected.x, actual.x, 1e-5);
            assertEquals(expected.y, actual.y, 1e-5);
            assertEquals(expected.z, actual.z, 1e-5);
        }
    }
}
