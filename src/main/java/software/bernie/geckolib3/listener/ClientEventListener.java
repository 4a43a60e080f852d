/*
 * At the end of every client tick, advances GeoVboCache and ages each display list held by
 * GeckoLibCache. Each entry's right int counts ticks and its left int holds a list id, with -1
 * meaning none to release.
 */
package software.bernie.geckolib3.listener;

import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import it.unimi.dsi.fastutil.ints.IntIntMutablePair;

import java.util.Iterator;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import net.minecraft.client.renderer.GLAllocation;
import net.minecraft.util.ResourceLocation;

import software.bernie.geckolib3.renderers.geo.GeoVboCache;
import software.bernie.geckolib3.resource.GeckoLibCache;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ClientEventListener {
    public static final ClientEventListener INSTANCE = new ClientEventListener();

    private static final int DISPLAY_LISTS_CLEAN_THRESHOLD = 1200; // 1 minute

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase == TickEvent.Phase.END) {
            GeoVboCache.tick();

            Iterator<Map.Entry<ResourceLocation, IntIntMutablePair>> it = GeckoLibCache.getInstance().getDisplayLists().entrySet().iterator();
            while (it.hasNext()) {
                IntIntMutablePair entry = it.next().getValue();

                // An entry at 1199 is bumped to 1200 and dropped on the next END tick; removal
                // goes through the iterator so the map can change mid-loop, and the id, unless -1,
                // is first passed to GLAllocation.func_74523_b.
                if (entry.rightInt() >= DISPLAY_LISTS_CLEAN_THRESHOLD) {
                    if (entry.leftInt() != -1) GLAllocation.func_74523_b(entry.leftInt());
                    it.remove();
                } else {
                    entry.right(entry.rightInt() + 1);
                }
            }
        }
    }
}
