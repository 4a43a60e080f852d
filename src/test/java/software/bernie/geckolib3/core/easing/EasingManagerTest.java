/*
 * Checks EasingManager.ease. A null easing type returns the input unchanged, even when arguments
 * are given. EaseInBack takes its overshoot from the first argument, or uses a default when the
 * argument list is empty.
 */
package software.bernie.geckolib3.core.easing;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class EasingManagerTest {
    @Test
    public void easeWithNullTypeAndWithArguments() {
        assertEquals(0.3, EasingManager.ease(0.3, null, Arrays.asList(2.0)), 0);
        // No arguments: back's default overshoot 1.70158; only the first argument counts.
        assertEquals(0.25 * (2.70158 * 0.5 - 1.70158), EasingManager.ease(0.5, EasingType.EaseInBack, Collections.emptyList()), 1e-9);
        // Overshoot 0 turns back easing into x cubed, 0.5^3 = 0.125; the second argument, 9.0, has
        // no effect.
        assertEquals(0.125, EasingManager.ease(0.5, EasingType.EaseInBack, Arrays.asList(0.0, 9.0)), 1e-9);
    }
}
