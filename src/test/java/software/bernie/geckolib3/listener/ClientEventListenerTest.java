/*
 * Checks that client ticks from ClientEventListener delete a GL display list left idle for 1200
 * ticks, removing it from GeckoLibCache's map and from GL. A list whose counter is reset every
 * round is kept. Each map value pairs a list id on the left with a counter on the right, which the
 * test sets to 0 for the list in use.
 */
package software.bernie.geckolib3.listener;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.unimi.dsi.fastutil.ints.IntIntMutablePair;

import java.util.Map;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.junit.Test;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib3.GlTestHelper;
import software.bernie.geckolib3.resource.GeckoLibCache;

public class ClientEventListenerTest {
    @Test
    public void endTicksDeleteADisplayListIdle1200TicksAndKeepOneInUse() throws Exception {
        GlTestHelper.frame();
        // glGenLists(2) reserves two consecutive ids, so the second list is idle + 1.
        int idle = GL11.glGenLists(2);
        int used = idle + 1;
        Map<ResourceLocation, IntIntMutablePair> lists = GeckoLibCache.getInstance().getDisplayLists();
        ResourceLocation idleKey = new ResourceLocation("test:idle");
        lists.put(idleKey, new IntIntMutablePair(idle, 0));
        IntIntMutablePair inUse = new IntIntMutablePair(used, 0);
        lists.put(new ResourceLocation("test:used"), inUse);
        // The loop runs 1201 START and END rounds. The idle entry must still be present at the
        // start of every round, up to and including the 1201st, and gone only after that round's
        // END tick.
        for (int i = 0; i <= 1200; i++) {
            assertTrue(lists.containsKey(idleKey));
            ClientEventListener.INSTANCE.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            ClientEventListener.INSTANCE.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            // Zeroing the counter after each round stands in for the list being drawn, so it never
            // reaches the idle limit.
            inUse.right(0);
        }
        assertFalse(lists.containsKey(idleKey));
        assertFalse(GL11.glIsList(idle));
        assertTrue(lists.containsValue(inUse));
        assertTrue(GL11.glIsList(used));
    }
}
