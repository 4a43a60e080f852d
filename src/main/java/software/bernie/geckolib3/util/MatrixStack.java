package software.bernie.geckolib3.util;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;

import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoCube;

/**
 * A stack of model matrices (blocks). Each step multiplies the top on the right, so the step
 * called last acts first on a vertex. A bone's chain is translate, moveToPivot, rotate, scale,
 * moveBackFromPivot; a cube's own turn is moveToPivot, rotate, moveBackFromPivot.
 */
public class MatrixStack {
	private final Deque<Matrix4f> stack = new ArrayDeque<>();
	private final Matrix4f step = new Matrix4f();

	public MatrixStack() {
		reset();
	}

	/**
	 * Leaves only the identity on the stack.
	 */
	public void reset() {
		stack.clear();
		Matrix4f identity = new Matrix4f();
		identity.setIdentity();
		stack.push(identity);
	}

	public void push() {
		stack.push(new Matrix4f(stack.peek()));
	}

	public void pop() {
		stack.pop();
	}

	/**
	 * Moves by the bone's animated position, (-x, y, z) pixels.
	 */
	public void translate(GeoBone bone) {
		translate(-bone.getPositionX() / 16, bone.getPositionY() / 16, bone.getPositionZ() / 16);
	}

	public void moveToPivot(GeoBone bone) {
		translate(bone.rotationPointX / 16, bone.rotationPointY / 16, bone.rotationPointZ / 16);
	}

	public void moveToPivot(GeoCube cube) {
		translate(cube.pivot.x / 16, cube.pivot.y / 16, cube.pivot.z / 16);
	}

	public void rotate(GeoBone bone) {
		rotate(bone.getRotationX(), bone.getRotationY(), bone.getRotationZ());
	}

	public void rotate(GeoCube cube) {
		rotate(cube.rotation.x, cube.rotation.y, cube.rotation.z);
	}

	public void scale(GeoBone bone) {
		step.setIdentity();
		step.m00 = bone.getScaleX();
		step.m11 = bone.getScaleY();
		step.m22 = bone.getScaleZ();
		stack.peek().mul(step);
	}

	public void moveBackFromPivot(GeoBone bone) {
		translate(-bone.rotationPointX / 16, -bone.rotationPointY / 16, -bone.rotationPointZ / 16);
	}

	public void moveBackFromPivot(GeoCube cube) {
		translate(-cube.pivot.x / 16, -cube.pivot.y / 16, -cube.pivot.z / 16);
	}

	/**
	 * The top matrix itself (not a copy): read it, do not change it.
	 */
	public Matrix4f getModelMatrix() {
		return stack.peek();
	}

	/**
	 * The inverse-transpose of the top matrix's 3x3 part, built from its cofactors (cofactors /
	 * determinant). When the determinant is 0 (a bone scaled to 0 on an axis) the cofactors are
	 * returned as they are, which keeps the normals that still have a direction.
	 */
	public Matrix3f getNormalMatrix() {
		Matrix4f m = stack.peek();
		Matrix3f n = new Matrix3f(
				m.m11 * m.m22 - m.m12 * m.m21, m.m12 * m.m20 - m.m10 * m.m22, m.m10 * m.m21 - m.m11 * m.m20,
				m.m02 * m.m21 - m.m01 * m.m22, m.m00 * m.m22 - m.m02 * m.m20, m.m01 * m.m20 - m.m00 * m.m21,
				m.m01 * m.m12 - m.m02 * m.m11, m.m02 * m.m10 - m.m00 * m.m12, m.m00 * m.m11 - m.m01 * m.m10);
		float determinant = m.m00 * n.m00 + m.m01 * n.m01 + m.m02 * n.m02;
		if (determinant != 0) {
			n.mul(1 / determinant);
		}
		return n;
	}

	private void translate(float x, float y, float z) {
		step.setIdentity();
		step.m03 = x;
		step.m13 = y;
		step.m23 = z;
		stack.peek().mul(step);
	}

	/**
	 * Z, then Y, then X (counter-clockwise, right-handed), in radians.
	 */
	private void rotate(float x, float y, float z) {
		Matrix4f top = stack.peek();
		step.rotZ(z);
		top.mul(step);
		step.rotY(y);
		top.mul(step);
		step.rotX(x);
		top.mul(step);
	}
}
