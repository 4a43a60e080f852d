/*
 * Immutable result of loading an animated texture: the whole sheet image, frame size, columns per
 * row, playback frames and flags.
 */
package software.bernie.geckolib3.resource.texture;

import java.awt.image.BufferedImage;
import java.util.List;

import lombok.Value;

@Value
public class AnimatedTextureData {
    BufferedImage image;
    int frameWidth;
    int frameHeight;
    int columns;
    List<AnimatedTextureFrame> frames;
    boolean interpolate;
    boolean blur;
    boolean clamp;
}
