package software.bernie.geckolib3.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import javax.vecmath.Vector3f;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.Vec3i;

import org.junit.Test;

import software.bernie.geckolib3.geo.raw.pojo.Converter;
import software.bernie.geckolib3.geo.raw.tree.RawGeometryTree;
import software.bernie.geckolib3.geo.render.GeoBuilder;
import software.bernie.geckolib3.geo.render.built.GeoCube;
import software.bernie.geckolib3.geo.render.built.GeoQuad;
import software.bernie.geckolib3.headless.HeadlessGeoQuery;

public class GeometryTest {
	// body turns (0, 90, 90) about (0, 8, 0), i.e. rotZ(90) rotY(-90); arm's pivot sits (-8, 4, 0) px from it in model space.
	private static final String BONES = "{'minecraft:geometry':[{'description':{},'bones':["
			+ "{'name':'root','pivot':[8,24,0]},"
			+ "{'name':'arm','parent':'body','pivot':[8,12,0],'rotation':[30,0,0]},"
			+ "{'name':'body','pivot':[0,8,0],'rotation':[0,90,90]}]}]}";

	private static String json(String text) {
		return text.replace('\'', '"');
	}

	private static void assertVector(float x, float y, float z, Vector3f v) {
		assertEquals(x, v.x, 1e-5);
		assertEquals(y, v.y, 1e-5);
		assertEquals(z, v.z, 1e-5);
	}

	@Test
	public void pivotPositions() {
		HeadlessGeoQuery query = HeadlessGeoQuery.load(json(BONES), "{}", "test");
		assertVector(-0.5f, 1.5f, 0, query.boneLocalPosition(null, "root", 0));
		// (-0.5, 0.25, 0) -> rotY(-90) (0, 0.25, -0.5) -> rotZ(90) (-0.25, 0, -0.5), + (0, 0.5, 0)
		assertVector(-0.25f, 0.5f, -0.5f, query.boneLocalPosition(null, "arm", 0));
		assertNull(query.boneLocalPosition(null, "tail", 0));
		try {
			HeadlessGeoQuery.load(json(BONES.replace("'body','pivot'", "'body','parent':'nope','pivot'")), "{}", "test");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nope"));
		}
	}

	@Test
	public void sameQueryTwice() {
		String animation = "{'animations':{'a':{'animation_length':1,'bones':{'body':{'position':[0,16,0]}}}}}";
		HeadlessGeoQuery query = HeadlessGeoQuery.load(json(BONES), json(animation), "test");
		assertVector(-0.25f, 1.5f, -0.5f, query.boneLocalPosition("a", "arm", 0.5));
		assertVector(-0.25f, 1.5f, -0.5f, query.boneLocalPosition("a", "arm", 0.5));
		assertVector(-0.25f, 0.5f, -0.5f, query.boneLocalPosition(null, "arm", 0.5));
	}

	@Test
	public void quads() throws Exception {
		String geo = "{'minecraft:geometry':[{'description':{'texture_width':64,'texture_height':64},'bones':[{'name':'b','cubes':["
				+ "{'origin':[0,0,0],'size':[2,3,4],'inflate':0.5,'uv':[0,0]},"
				+ "{'origin':[0,0,0],'size':[2,3,4],'mirror':true,'uv':[0,0]},"
				+ "{'origin':[0,0,0],'size':[8,8,8],'uv':{'north':{'uv':[16,0],'uv_size':[8,8]},"
				+ "'south':{'uv':[16,0],'uv_size':[8,8],'uv_rotation':90}}},"
				+ "{'origin':[0,0,0],'size':[4,4,0],'uv':[0,0]}]}]}]}";
		List<GeoCube> cubes = GeoBuilder.getGeoBuilder("test").constructGeoModel(RawGeometryTree.parseHierarchy(
				Converter.fromJsonString(json(geo)), new ResourceLocation("test", "t"))).topLevelBones.get(0).childCubes;
		GeoQuad[] box = cubes.get(0).quads;
		GeoQuad[] mirrored = cubes.get(1).quads;
		// u, v of vertex 0 (top-right) and vertex 2 (bottom-left) in pixels; faces N S W E U D; w 2, h 3, d 4
		int[][] uvs = {{6, 4, 4, 7}, {12, 4, 10, 7}, {10, 4, 6, 7}, {4, 4, 0, 7}, {4, 4, 6, 0}, {6, 0, 8, 4}};
		for (int i = 0; i < 6; i++) {
			for (GeoQuad quad : new GeoQuad[] {box[i], mirrored[i]}) {
				Vec3i direction = quad.direction.func_176730_m();
				float[] n = GeoCube.windingNormal(quad.vertices);
				// winding normal == direction: counter-clockwise seen from outside
				assertEquals(1, n[0] * direction.func_177958_n() + n[1] * direction.func_177956_o() + n[2] * direction.func_177952_p(), 1e-6);
				assertEquals(direction, quad.normal);
			}
			assertEquals(uvs[i][0] / 64f, box[i].vertices[0].textureU, 1e-6);
			assertEquals(uvs[i][1] / 64f, box[i].vertices[0].textureV, 1e-6);
			assertEquals(uvs[i][2] / 64f, box[i].vertices[2].textureU, 1e-6);
			assertEquals(uvs[i][3] / 64f, box[i].vertices[2].textureV, 1e-6);
			// mirrored: no U swap, and west and east trade areas
			assertEquals(box[i == 2 ? 3 : i == 3 ? 2 : i].vertices[1].textureU, mirrored[i].vertices[0].textureU, 1e-6);
		}
		// x mirrored, inflate 0.5: -2.5..0.5 px. North's top-right seen from outside is min X, max Y, min Z;
		// east (box UV's east area, u 0..4) is the +X face, its top-right max X, max Y, min Z
		assertVector(-2.5f / 16, 3.5f / 16, -0.5f / 16, box[0].vertices[0].position);
		assertVector(0.5f / 16, 3.5f / 16, -0.5f / 16, box[3].vertices[0].position);

		GeoQuad[] perFace = cubes.get(2).quads;
		// GeoQuad's example: uv (16, 0), size (8, 8), texture 64 -> 0.375 and 0.25
		assertEquals(0.375f, perFace[0].vertices[0].textureU, 1e-6);
		assertEquals(0.25f, perFace[0].vertices[1].textureU, 1e-6);
		// turned 90 degrees: vertex 0 takes vertex 1's corner
		assertEquals(0.25f, perFace[1].vertices[0].textureU, 1e-6);
		assertEquals(0f, perFace[1].vertices[0].textureV, 1e-6);
		for (int i = 2; i < 6; i++) {
			assertNull(perFace[i]);
		}
		GeoQuad[] flat = cubes.get(3).quads;
		assertTrue(flat[0] != null && flat[1] != null);
		for (int i = 2; i < 6; i++) {
			assertNull(flat[i]);
		}
	}
}
