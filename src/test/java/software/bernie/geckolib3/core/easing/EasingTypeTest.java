package software.bernie.geckolib3.core.easing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EasingTypeTest {
    /** As back and bounce, elastic's in-curve wobbles at the start and its out-curve at the end. */
    @Test
    public void elasticInWobblesAtTheStartAndOutAtTheEnd() {
        double dip = Math.pow(Math.sin(Math.PI / 8), 3) * Math.cos(3 * Math.PI / 4);
        assertEquals(dip, EasingType.EaseInElastic.buildTransformer(null).applyAsDouble(0.25), 1e-9);
        assertEquals(1 - dip, EasingType.EaseOutElastic.buildTransformer(null).applyAsDouble(0.75), 1e-9);
    }
}
