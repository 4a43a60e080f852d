/*
 * Posts client tick events on the Forge bus and checks the tick counters of two AnimationData
 * objects that an AnimationProcessor has processed: one plain, and one with shouldPlayWhilePaused
 * set.
 */
package software.bernie.geckolib3.animation;

import static org.junit.Assert.assertEquals;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.junit.Test;

import software.bernie.geckolib3.GeckoLib;
import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.processor.AnimationProcessor;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

public class AnimationTickManagerTest {
    private final AnimationData plain = new AnimationData();
    private final AnimationData flagged = new AnimationData();

    /**
     * Posts one client tick event, then checks both counters exactly, with a delta of 0.
     */
    private void tick(TickEvent.Phase phase, double plainTick, double flaggedTick) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
        assertEquals(plainTick, plain.tick, 0);
        assertEquals(flaggedTick, flagged.tick, 0);
    }

    @Test
    public void processedDataTicksOnEndUnlessPaused() {
        GeckoLib.initialize();
        flagged.shouldPlayWhilePaused = true;
        AnimationProcessor<IAnimatable> processor = new AnimationProcessor<>(new MolangParser());
        processor.process(plain);
        processor.process(flagged);
        // A START phase moves neither counter; each END moves them by one.
        tick(TickEvent.Phase.START, 0, 0);
        tick(TickEvent.Phase.END, 1, 1);
        // While the game is paused only the flagged data advances: plain stays at 1, flagged goes
        // to 2.
        Minecraft.func_71410_x().paused = true;
        try {
            tick(TickEvent.Phase.END, 1, 2);
        } finally {
            Minecraft.func_71410_x().paused = false;
        }
        tick(TickEvent.Phase.END, 2, 3);
    }
}
