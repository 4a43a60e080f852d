/*
 * A mutable bone node in the built model tree. GeoBuilder sets its pivot and rest rotation once.
 * Animation code then reads and writes the current rotation, position and scale through the IBone
 * accessors. resetToRestPose returns those values to the file's pose.
 */
package software.bernie.geckolib3.geo.render.built;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib3.core.processor.IBone;

/**
 * A built bone. Its rest pose is the file's rotation (radians, after the sign rule), position 0 and
 * scale 1; animations change the current pose and resetToRestPose restores the rest one.
 */
public class GeoBone implements IBone {
	public String name;
	public GeoBone parent;
	/**
	 * GeoBuilder.constructBone fills these lists after the constructor runs, adding cubes first
	 * and then child bones.
	 */
	public List<GeoBone> childBones = new ArrayList<>();
	public List<GeoCube> childCubes = new ArrayList<>();
	public boolean isHidden;
	/** The pivot in model space, in pixels: the file's (-x, y, z). */
	public float rotationPointX;
	public float rotationPointY;
	public float rotationPointZ;

	/**
	 * These are captured once and never change, so resetToRestPose can undo whatever rotations
	 * animations have written.
	 */
	private final float restRotationX;
	private final float restRotationY;
	private final float restRotationZ;
	private float rotationX;
	private float rotationY;
	private float rotationZ;
	/**
	 * The position is an animated offset and is 0 at rest.
	 */
	private float positionX;
	private float positionY;
	private float positionZ;
	/**
	 * Scale starts at 1 so that an unanimated bone is drawn unscaled.
	 */
	private float scaleX = 1;
	private float scaleY = 1;
	private float scaleZ = 1;

	public GeoBone(String name, GeoBone parent, float pivotX, float pivotY, float pivotZ, float restRotationX,
			float restRotationY, float restRotationZ) {
		this.name = name;
		this.parent = parent;
		rotationPointX = pivotX;
		rotationPointY = pivotY;
		rotationPointZ = pivotZ;
		// The chained assignment gives the current rotation and the rest value the same radians,
		// so a new bone starts in its rest pose. For example, a file X rotation of 30 degrees
		// gives -0.5236 for both.
		this.restRotationX = rotationX = restRotationX;
		this.restRotationY = rotationY = restRotationY;
		this.restRotationZ = rotationZ = restRotationZ;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public float getRotationX() {
		return rotationX;
	}

	@Override
	public float getRotationY() {
		return rotationY;
	}

	@Override
	public float getRotationZ() {
		return rotationZ;
	}

	@Override
	public void setRotationX(float value) {
		rotationX = value;
	}

	@Override
	public void setRotationY(float value) {
		rotationY = value;
	}

	@Override
	public void setRotationZ(float value) {
		rotationZ = value;
	}

	@Override
	public float getPositionX() {
		return positionX;
	}

	@Override
	public float getPositionY() {
		return positionY;
	}

	@Override
	public float getPositionZ() {
		return positionZ;
	}

	@Override
	public void setPositionX(float value) {
		positionX = value;
	}

	@Override
	public void setPositionY(float value) {
		positionY = value;
	}

	@Override
	public void setPositionZ(float value) {
		positionZ = value;
	}

	@Override
	public float getScaleX() {
		return scaleX;
	}

	@Override
	public float getScaleY() {
		return scaleY;
	}

	@Override
	public float getScaleZ() {
		return scaleZ;
	}

	@Override
	public void setScaleX(float value) {
		scaleX = value;
	}

	@Override
	public void setScaleY(float value) {
		scaleY = value;
	}

	@Override
	public void setScaleZ(float value) {
		scaleZ = value;
	}

	/**
	 * The pivot can only be read through IBone here, so moving it means writing rotationPointX..Z
	 * directly.
	 */
	@Override
	public float getPivotX() {
		return rotationPointX;
	}

	@Override
	public float getPivotY() {
		return rotationPointY;
	}

	@Override
	public float getPivotZ() {
		return rotationPointZ;
	}

	@Override
	public void resetToRestPose() {
		rotationX = restRotationX;
		rotationY = restRotationY;
		rotationZ = restRotationZ;
		positionX = positionY = positionZ = 0;
		scaleX = scaleY = scaleZ = 1;
	}
}
