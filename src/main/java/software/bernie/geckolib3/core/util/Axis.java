package software.bernie.geckolib3.core.util;

/**
 * The axis a keyframe channel drives. Rotation keyframes need it for the per-axis sign rule.
 */
public enum Axis {
    X, Y, Z
}
