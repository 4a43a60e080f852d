/*
 * Runs one AnimationController through ticks and checks its state and the particle events it
 * reports. Each test parses an animation from inline JSON with the shared MolangParser, gives it
 * to the controller, then calls process with rising tick values. The same parser also evaluates
 * the animation during process. JUnit builds a new instance for each test method, so every test
 * starts with a new controller and listener list.
 */
package software.bernie.geckolib3.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonParser;

import org.junit.Test;

import software.bernie.geckolib3.core.AnimationState;
import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.builder.Animation;
import software.bernie.geckolib3.core.event.ParticleKeyFrameEvent;
import software.bernie.geckolib3.util.json.JsonAnimationUtils;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

public class AnimationControllerTest {
    private final MolangParser parser = new MolangParser();
    private final IAnimatable animatable = new IAnimatable() {};
    private final AnimationController<IAnimatable> controller = new AnimationController<>(animatable, "main");

    /**
     * Wraps the parsed JSON in a map entry named "a", the name-and-value pair that
     * deserializeJsonToAnimation takes.
     */
    private Animation read(String json) {
        return JsonAnimationUtils.deserializeJsonToAnimation(
                new AbstractMap.SimpleEntry<>("a", new JsonParser().parse(json)), parser);
    }

    /** Lasts to its last key, 1 s: running until then, stopped after it. */
    @Test
    public void nonLoopingAnimationStops() {
        controller.setAnimation(read("{\"bones\":{\"b\":{\"position\":{\"0.0\":[0,0,0],\"1.0\":[0,4,0]}}}}"));
        // The first call is at tick 100, and the later ticks count from it: 1 s is 20 ticks, so
        // 119 is still inside the animation and 125 is past its last key at tick 120.
        controller.process(100, Collections.emptyList(), parser);
        controller.process(119, Collections.emptyList(), parser);
        assertEquals(AnimationState.Running, controller.getAnimationState());
        controller.process(125, Collections.emptyList(), parser);
        assertEquals(AnimationState.Stopped, controller.getAnimationState());
    }

    /** A 20-tick loop with a particle at tick 10: once per loop, also when a call skips past it. */
    @Test
    public void loopingAnimationFiresItsParticleOncePerLoop() {
        List<ParticleKeyFrameEvent<IAnimatable>> events = new ArrayList<>();
        controller.registerParticleListener(events::add);
        controller.setAnimation(read("{\"loop\":true,\"animation_length\":1.0,"
                + "\"particle_effects\":{\"0.5\":{\"effect\":\"ns:fx\",\"locator\":\"b\"}}}"));
        // Each pair is a tick and the events expected by then. The particle sits at 0.5 s, tick 10
        // of each 20-tick loop: ticks 10, 30 and 50. The jump from 45 to 62 passes tick 50 inside
        // one call, and the event must still fire exactly once.
        int[][] tickCount = {{0, 0}, {10, 1}, {15, 1}, {25, 1}, {30, 2}, {45, 2}, {62, 3}};
        for (int[] c : tickCount) {
            controller.process(c[0], Collections.emptyList(), parser);
            assertEquals("tick " + c[0], c[1], events.size());
        }
        assertEquals(AnimationState.Running, controller.getAnimationState());
        // The first event must carry the effect and locator from the JSON, and point back to this
        // controller and the animatable that owns it.
        ParticleKeyFrameEvent<IAnimatable> event = events.get(0);
        assertEquals("ns:fx", event.effect);
        assertEquals("b", event.locator);
        assertSame(controller, event.getController());
        assertSame(animatable, event.getEntity());
    }
}
