package software.bernie.geckolib3.resource;

import it.unimi.dsi.fastutil.ints.IntIntMutablePair;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

/** Client-side caches shared by the renderers. */
public final class GeckoLibCache {
    private static final GeckoLibCache INSTANCE = new GeckoLibCache();

    /**
     * Per model: left the display list id (-1 when none was allocated), right the end ticks since its last
     * use. A renderer sets right to 0 when it calls the list; ClientEventListener ages the entries and deletes
     * those idle 1200 ticks.
     */
    private final Map<ResourceLocation, IntIntMutablePair> displayLists = new HashMap<>();

    private GeckoLibCache() {}

    public static GeckoLibCache getInstance() {
        return INSTANCE;
    }

    public Map<ResourceLocation, IntIntMutablePair> getDisplayLists() {
        return displayLists;
    }
}
