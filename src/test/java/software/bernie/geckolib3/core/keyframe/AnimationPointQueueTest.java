/*
 * Checks that AnimationPointQueue, used through the LinkedList type, behaves exactly like a plain
 * LinkedList. Each step is one function applied to both. The return value, size, emptiness and
 * head must match after every step. The steps cover adding, polling into and past empty, copying,
 * arrays, iteration, set, contains null, indexed removal, clear, and the first and last index of a
 * repeated element.
 */
package software.bernie.geckolib3.core.keyframe;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

/** Each step runs on the queue and on a plain LinkedList: same result, size and contents. */
public class AnimationPointQueueTest {
    private final AnimationPointQueue queue = new AnimationPointQueue();
    private final LinkedList<AnimationPoint> list = new LinkedList<>();
    private final AnimationPoint p = new AnimationPoint(null, 0.0, 0.0, 0.0, 0.0);

    /**
     * The step runs on the reference list first and then on the queue. The list and the queue hold
     * the same point object, so equals compares identical elements.
     */
    private void same(Function<LinkedList<AnimationPoint>, Object> step) {
        assertEquals(step.apply(list), step.apply(queue));
        assertEquals(list.size(), queue.size());
        assertEquals(list.isEmpty(), queue.isEmpty());
        assertEquals(list.peekFirst(), queue.peekFirst());
    }

    @Test
    public void behavesAsLinkedList() {
        same(l -> l.add(p));
        same(l -> new ArrayList<>(l));
        same(LinkedList::poll);
        // The second poll runs on an already empty list, so both must return null instead of
        // failing.
        same(LinkedList::poll);
        same(l -> l.add(p));
        same(l -> Arrays.asList(l.toArray(new AnimationPoint[0])));
        same(l -> {
            List<AnimationPoint> seen = new ArrayList<>();
            l.forEach(seen::add);
            return seen;
        });
        // Replacing the only element with null sets up the next step, where contains(null) must be
        // true on both.
        same(l -> l.set(0, null));
        same(l -> l.contains(null));
        same(l -> l.remove(0));
        same(l -> l.add(p));
        same(l -> l.remove(0));
        same(l -> l.add(p));
        same(l -> {
            l.clear();
            return l.add(p) && l.add(p);
        });
        // The point was added twice after clear, so the indexes must be 0 and 1 on both.
        same(l -> l.indexOf(p) + "," + l.lastIndexOf(p));
    }
}
