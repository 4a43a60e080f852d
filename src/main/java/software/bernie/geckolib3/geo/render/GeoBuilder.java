package software.bernie.geckolib3.geo.render;

import java.util.Locale;

import javax.vecmath.Vector3f;

import net.minecraft.util.EnumFacing;

import software.bernie.geckolib3.geo.raw.pojo.Bone;
import software.bernie.geckolib3.geo.raw.pojo.Cube;
import software.bernie.geckolib3.geo.raw.pojo.FaceUv;
import software.bernie.geckolib3.geo.raw.tree.RawBoneGroup;
import software.bernie.geckolib3.geo.raw.tree.RawGeometryTree;
import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoCube;
import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.geo.render.built.GeoQuad;
import software.bernie.geckolib3.geo.render.built.GeoVertex;

/**
 * Builds bones, cubes and quads from a raw geometry tree.
 */
public class GeoBuilder {
	private static final GeoBuilder INSTANCE = new GeoBuilder();

	/** The order of {@link GeoCube#quads}. */
	private static final EnumFacing[] FACES = {EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.EAST, EnumFacing.UP, EnumFacing.DOWN};
	/**
	 * Each face's corners top-right, top-left, bottom-left, bottom-right seen from outside (so
	 * counter-clockwise), as indexes into the cube's corners: bit 1 max X, bit 2 max Y, bit 4 max Z.
	 * Up is seen from above with north at the top, down from below with south at the top.
	 */
	private static final int[][] CORNERS = {{2, 3, 1, 0}, {7, 6, 4, 5}, {6, 2, 0, 4}, {3, 7, 5, 1}, {3, 2, 6, 7}, {5, 4, 0, 1}};

	/**
	 * Every domain builds its models the same way, so all share one builder.
	 */
	public static GeoBuilder getGeoBuilder(String domain) {
		return INSTANCE;
	}

	/**
	 * The texture size comes from the geometry's description, 16 when it is left out.
	 */
	public GeoModel constructGeoModel(RawGeometryTree tree) {
		Double width = tree.properties.textureWidth;
		Double height = tree.properties.textureHeight;
		float textureWidth = width == null ? 16 : width.floatValue();
		float textureHeight = height == null ? 16 : height.floatValue();
		GeoModel model = new GeoModel();
		for (RawBoneGroup group : tree.topLevelBones.values()) {
			model.topLevelBones.add(constructBone(group, null, textureWidth, textureHeight));
		}
		return model;
	}

	private static GeoBone constructBone(RawBoneGroup group, GeoBone parent, float textureWidth, float textureHeight) {
		Bone raw = group.selfBone;
		Vector3f pivot = pivot(raw.pivot);
		Vector3f rotation = radians(raw.rotation);
		GeoBone bone = new GeoBone(raw.name, parent, pivot.x, pivot.y, pivot.z, rotation.x, rotation.y, rotation.z);
		if (raw.cubes != null) {
			for (Cube cube : raw.cubes) {
				bone.childCubes.add(constructCube(cube, textureWidth, textureHeight));
			}
		}
		for (RawBoneGroup child : group.children.values()) {
			bone.childBones.add(constructBone(child, bone, textureWidth, textureHeight));
		}
		return bone;
	}

	/**
	 * Vertices span origin - inflate to origin + size + inflate, in blocks, with x mirrored: from
	 * -(origin x + size x) - inflate to -origin x + inflate. Box UV lays the faces
	 * out from its corner (u, v) by the size (w, h, d): up and down in the row v..v+d, from u+d,
	 * then east, north, west, south side by side in the row below, from u. Up is turned half a
	 * turn and down flipped left to right, so that up and down meet the north face along their lower
	 * edge and the sides meet each other; a mirrored cube swaps the east and west areas.
	 */
	private static GeoCube constructCube(Cube raw, float textureWidth, float textureHeight) {
		GeoCube cube = new GeoCube();
		cube.size = vector(raw.size);
		cube.pivot = pivot(raw.pivot);
		cube.rotation = radians(raw.rotation);
		cube.inflate = raw.inflate == null ? 0 : raw.inflate;
		cube.mirror = raw.mirror;

		float[] min = new float[3];
		float[] max = new float[3];
		for (int i = 0; i < 3; i++) {
			min[i] = (float) (raw.origin[i] - cube.inflate) / 16;
			max[i] = (float) (raw.origin[i] + raw.size[i] + cube.inflate) / 16;
		}
		float maxX = -min[0];
		min[0] = -max[0];
		max[0] = maxX;

		double[][] boxUv = null;
		if (raw.uv.boxUVCoords != null) {
			double u = raw.uv.boxUVCoords[0];
			double v = raw.uv.boxUVCoords[1];
			double w = raw.size[0];
			double h = raw.size[1];
			double d = raw.size[2];
			double[] west = {u + d + w, v + d, d, h};
			double[] east = {u, v + d, d, h};
			boolean mirrored = Boolean.TRUE.equals(raw.mirror);
			// corner u, corner v, width, height per face, in the order of FACES
			boxUv = new double[][] {{u + d, v + d, w, h}, {u + d + d + w, v + d, w, h}, mirrored ? east : west,
					mirrored ? west : east, {u + d + w, v + d, -w, -d}, {u + d + w + w, v, -w, d}};
		}

		for (int face = 0; face < 6; face++) {
			GeoVertex[] vertices = new GeoVertex[4];
			for (int i = 0; i < 4; i++) {
				int corner = CORNERS[face][i];
				vertices[i] = new GeoVertex((corner & 1) == 0 ? min[0] : max[0], (corner & 2) == 0 ? min[1] : max[1],
						(corner & 4) == 0 ? min[2] : max[2]);
			}
			float[] normal = GeoCube.windingNormal(vertices);
			if (normal[0] == 0 && normal[1] == 0 && normal[2] == 0) {
				continue;
			}
			if (boxUv != null) {
				double[] area = boxUv[face];
				cube.quads[face] = new GeoQuad(vertices, new double[] {area[0], area[1]}, new double[] {area[2], area[3]},
						FaceUv.Rotation.NONE, textureWidth, textureHeight, cube.mirror, FACES[face]);
			} else {
				FaceUv uv = raw.uv.faceUV.get(FACES[face].name().toLowerCase(Locale.ROOT));
				if (uv != null) {
					cube.quads[face] = new GeoQuad(vertices, uv.uv, uv.uvSize, uv.uvRotation, textureWidth, textureHeight,
							cube.mirror, FACES[face]);
				}
			}
		}
		return cube;
	}

	private static Vector3f vector(double[] values) {
		return values == null ? new Vector3f() : new Vector3f((float) values[0], (float) values[1], (float) values[2]);
	}

	/**
	 * The file's pivot in model space, which mirrors x: (-x, y, z) pixels.
	 */
	private static Vector3f pivot(double[] values) {
		Vector3f v = vector(values);
		v.x = -v.x;
		return v;
	}

	/**
	 * The file's degrees in radians by the sign rule: (-x, -y, +z).
	 */
	private static Vector3f radians(double[] degrees) {
		Vector3f v = vector(degrees);
		return new Vector3f((float) Math.toRadians(-v.x), (float) Math.toRadians(-v.y), (float) Math.toRadians(v.z));
	}
}
