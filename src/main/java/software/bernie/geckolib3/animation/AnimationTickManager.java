package software.bernie.geckolib3.animation;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import software.bernie.geckolib3.core.manager.AnimationData;

/**
 * Advances {@link AnimationData#tick} once per client tick, skipping tracked data while the game
 * is paused unless it is flagged to keep playing.
 */
public class AnimationTickManager {
    private static final AnimationTickManager INSTANCE = new AnimationTickManager();
    private final List<WeakReference<AnimationData>> trackedData = new LinkedList<>();
    private       boolean                            registered  = false;

    public static AnimationTickManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the singleton on the Forge event bus once. It is never unregistered.
     */
    public void ensureRegistered() {
        // The flag keeps the singleton from being registered twice, which would tick every entry
        // twice per client tick.
        if (!registered) {
            registered = true;
            MinecraftForge.EVENT_BUS.register(this);
        }
    }

    /**
     * Track an AnimationData instance for pause-aware ticking. Uses weak references so that entries
     * are dropped once their AnimationData has been garbage-collected.
     */
    public void track(AnimationData data) {
        // avoid registering duplicates
        for (WeakReference<AnimationData> ref : trackedData) {
            // Matches by identity, not equals(). A linear scan per call; stale entries are only
            // removed during ticking.
            if (ref.get() == data) {
                return;
            }
        }
        trackedData.add(new WeakReference<>(data));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases. Handling only END gives exactly one
        // increment per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        boolean paused = Minecraft.func_71410_x().func_147113_T();
        // An explicit iterator lets stale entries be removed during traversal without a
        // ConcurrentModificationException.
        Iterator<WeakReference<AnimationData>> iterator = trackedData.iterator();
        while (iterator.hasNext()) {
            AnimationData data = iterator.next().get();
            if (data == null) {
                // owner was garbage-collected, drop the stale entry
                iterator.remove();
                continue;
            }
            // per-animatable pause override: keep ticking data flagged to play while the game is paused
            if (paused && !data.shouldPlayWhilePaused) {
                continue;
            }
            // Skipped data keeps its tick value, so its animation resumes from the same point once
            // unpaused.
            data.tick += 1;
        }
    }
}
