// Stand-in for the host (Forge): an event bus that calls the @SubscribeEvent methods of registered objects by reflection.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    /** Registers an object; registering it again does nothing. */
    public void register(Object target) {
        for (Object listener : listeners) {
            if (listener == target) {
                return;
            }
        }
        listeners.add(target);
    }

    /**
     * Calls every @SubscribeEvent method of each registered object whose single parameter type
     * accepts the event. A listener's exception is rethrown (unchecked). Returns false (not cancelled).
     */
    public boolean post(Event event) {
        for (Object listener : listeners) {
            for (Method method : handlers(listener.getClass())) {
                if (!method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(listener, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                }
            }
        }
        return false;
    }

    private static List<Method> handlers(Class<?> type) {
        List<Method> found = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                    found.add(method);
                }
            }
        }
        return found;
    }
}
