/*
 * Behaves as a LinkedList of AnimationPoint but keeps a lone non-null element in the singlePoint
 * field instead of a list node. The field is set only while the backing list is empty, so whenever
 * it is non-null the queue has exactly one element, and the overrides consult it before the
 * backing list. Reads, size checks and single removals answer from the field directly; operations
 * that need real nodes, such as adding a second element, bulk adds, iterators, arrays and clone,
 * first call materialize to move the point into the list. A null element is never kept in the
 * field, since null there means absent.
 */
package software.bernie.geckolib3.core.keyframe;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Spliterator;

import software.bernie.geckolib3.core.processor.IBone;

public class AnimationPointQueue extends LinkedList<AnimationPoint> {
    public IBone model;
    private AnimationPoint singlePoint;

    /**
     * The backing list is empty whenever the field is set, so the point becomes the head node and
     * order is kept when later elements follow.
     */
    private void materialize() {
        if (singlePoint != null) {
            super.add(singlePoint);
            singlePoint = null;
        }
    }

    @Override
    public boolean add(AnimationPoint e) {
        // Example: add(a) on an empty queue stores a in the field with size 1; a following add(b)
        // materializes a as the first node and appends b, giving [a, b].
        if (e != null && singlePoint == null && super.isEmpty()) {
            singlePoint = e;
            return true;
        }
        materialize();
        return super.add(e);
    }

    @Override
    public void addFirst(AnimationPoint e) {
        // With a field point present, materializing before super.addFirst(e) puts e ahead of it.
        if (e != null && singlePoint == null && super.isEmpty()) {
            singlePoint = e;
            return;
        }
        materialize();
        super.addFirst(e);
    }

    @Override
    public void addLast(AnimationPoint e) {
        add(e);
    }

    @Override
    public void add(int index, AnimationPoint element) {
        // Only index 0 can be the field position; on an empty list any other index falls to super,
        // which throws IndexOutOfBoundsException.
        if (index == 0 && element != null && singlePoint == null && super.isEmpty()) {
            singlePoint = element;
            return;
        }
        materialize();
        super.add(index, element);
    }

    @Override
    public boolean addAll(Collection<? extends AnimationPoint> c) {
        materialize();
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends AnimationPoint> c) {
        materialize();
        return super.addAll(index, c);
    }

    @Override
    public boolean offer(AnimationPoint e) {
        return add(e);
    }

    @Override
    public boolean offerFirst(AnimationPoint e) {
        addFirst(e);
        return true;
    }

    @Override
    public boolean offerLast(AnimationPoint e) {
        return add(e);
    }

    @Override
    public void push(AnimationPoint e) {
        addFirst(e);
    }

    @Override
    public AnimationPoint poll() {
        return pollFirst();
    }

    @Override
    public AnimationPoint pollFirst() {
        if (singlePoint != null) {
            AnimationPoint point = singlePoint;
            singlePoint = null;
            return point;
        }
        return super.pollFirst();
    }

    @Override
    public AnimationPoint pollLast() {
        // With one element, first and last are the same point, so the field is taken through
        // pollFirst; removeLast below does the same.
        return singlePoint != null ? pollFirst() : super.pollLast();
    }

    @Override
    public AnimationPoint remove() {
        return removeFirst();
    }

    @Override
    public AnimationPoint removeFirst() {
        if (singlePoint != null) {
            return pollFirst();
        }
        return super.removeFirst();
    }

    @Override
    public AnimationPoint removeLast() {
        if (singlePoint != null) {
            return pollFirst();
        }
        return super.removeLast();
    }

    @Override
    public AnimationPoint pop() {
        return removeFirst();
    }

    @Override
    public AnimationPoint peek() {
        return peekFirst();
    }

    @Override
    public AnimationPoint peekFirst() {
        return singlePoint != null ? singlePoint : super.peekFirst();
    }

    @Override
    public AnimationPoint peekLast() {
        return singlePoint != null ? singlePoint : super.peekLast();
    }

    @Override
    public AnimationPoint element() {
        return getFirst();
    }

    @Override
    public AnimationPoint getFirst() {
        return singlePoint != null ? singlePoint : super.getFirst();
    }

    @Override
    public AnimationPoint getLast() {
        return singlePoint != null ? singlePoint : super.getLast();
    }

    @Override
    public AnimationPoint get(int index) {
        if (singlePoint != null) {
            if (index == 0) {
                return singlePoint;
            }
            // The message matches a one-element list, as size() reports 1 here.
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: 1");
        }
        return super.get(index);
    }

    @Override
    public AnimationPoint set(int index, AnimationPoint element) {
        if (singlePoint != null) {
            if (index != 0) {
                throw new IndexOutOfBoundsException("Index: " + index + ", Size: 1");
            }
            AnimationPoint previous = singlePoint;
            // A null cannot sit in the field, where it would mean empty, so it replaces the point
            // as a real node and size stays 1.
            if (element == null) {
                singlePoint = null;
                super.add(null);
            } else {
                singlePoint = element;
            }
            return previous;
        }
        return super.set(index, element);
    }

    @Override
    public AnimationPoint remove(int index) {
        if (singlePoint != null) {
            if (index == 0) {
                return pollFirst();
            }
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: 1");
        }
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        if (singlePoint != null) {
            // Objects.equals accepts a null argument, which never matches the non-null field
            // point.
            if (Objects.equals(singlePoint, o)) {
                singlePoint = null;
                return true;
            }
            return false;
        }
        return super.remove(o);
    }

    @Override
    public boolean removeFirstOccurrence(Object o) {
        return remove(o);
    }

    @Override
    public boolean removeLastOccurrence(Object o) {
        return singlePoint != null ? remove(o) : super.removeLastOccurrence(o);
    }

    @Override
    public boolean contains(Object o) {
        return singlePoint != null ? Objects.equals(singlePoint, o) : super.contains(o);
    }

    @Override
    public int indexOf(Object o) {
        return singlePoint != null ? Objects.equals(singlePoint, o) ? 0 : -1 : super.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return singlePoint != null ? Objects.equals(singlePoint, o) ? 0 : -1 : super.lastIndexOf(o);
    }

    @Override
    public int size() {
        return singlePoint != null ? 1 : super.size();
    }

    @Override
    public boolean isEmpty() {
        return singlePoint == null && super.isEmpty();
    }

    @Override
    public void clear() {
        if (singlePoint == null && super.isEmpty()) {
            return;
        }
        singlePoint = null;
        super.clear();
    }

    @Override
    public Iterator<AnimationPoint> iterator() {
        // LinkedList iterators walk only the node chain, so the field point is moved in first or
        // it would be skipped; the same holds for the other views below.
        materialize();
        return super.iterator();
    }

    @Override
    public ListIterator<AnimationPoint> listIterator(int index) {
        materialize();
        return super.listIterator(index);
    }

    @Override
    public Iterator<AnimationPoint> descendingIterator() {
        materialize();
        return super.descendingIterator();
    }

    @Override
    public Spliterator<AnimationPoint> spliterator() {
        materialize();
        return super.spliterator();
    }

    @Override
    public Object[] toArray() {
        // The copy is read from the backing nodes, as by the iterators.
        materialize();
        return super.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        materialize();
        return super.toArray(a);
    }

    @Override
    public Object clone() {
        // Materializing first means Object.clone copies a null field, and the copy holds the point
        // as a node.
        materialize();
        return super.clone();
    }
}
