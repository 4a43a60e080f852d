/*
 * One playback step: which sheet tile to show and its duration from the metadata.
 */
package software.bernie.geckolib3.resource.texture;

import lombok.Value;

@Value
public class AnimatedTextureFrame {
    int index;
    int duration;
}
