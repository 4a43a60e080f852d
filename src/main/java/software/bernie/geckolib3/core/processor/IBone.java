package software.bernie.geckolib3.core.processor;

/**
 * A bone that animations pose. Rotations are radians, positions pixels (added on top of the
 * bone's place in the model), scales factors; the pivot is in pixels, as the geometry file writes it.
 */
public interface IBone {
	String getName();

	float getRotationX();

	float getRotationY();

	float getRotationZ();

	void setRotationX(float value);

	void setRotationY(float value);

	void setRotationZ(float value);

	float getPositionX();

	float getPositionY();

	float getPositionZ();

	void setPositionX(float value);

	void setPositionY(float value);

	void setPositionZ(float value);

	float getScaleX();

	float getScaleY();

	float getScaleZ();

	void setScaleX(float value);

	void setScaleY(float value);

	void setScaleZ(float value);

	float getPivotX();

	float getPivotY();

	float getPivotZ();

	/**
	 * Puts rotation, position and scale back to the values built from the geometry file.
	 */
	void resetToRestPose();
}
