// Stand-in Atlassian events: calls, synchronously and in registration order (a listener's methods by name), each
// public @EventListener method of the registered objects whose single parameter type is the event's class or a
// supertype of it. As Jira's publisher does,
// an exception from a listener is logged and the other listeners still get the event; errors() lists them for tests.
package standin.jira;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MemEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(MemEventPublisher.class);
    private final List<Object> listeners = new ArrayList<>();
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> published = Collections.synchronizedList(new ArrayList<>());

    @Override public synchronized void register(Object listener) {
        if (listener == null) throw new NullPointerException("listener");
        if (listenerMethods(listener.getClass()).isEmpty()) throw new IllegalArgumentException("no @EventListener method in " + listener.getClass().getName());
        for (Object o : listeners) if (o == listener) return;
        listeners.add(listener);
    }

    @Override public synchronized void unregister(Object listener) { listeners.removeIf(o -> o == listener); }

    @Override public void publish(Object event) {
        if (event == null) throw new NullPointerException("event");
        published.add(event);
        List<Object> targets;
        synchronized (this) { targets = new ArrayList<>(listeners); }
        for (Object listener : targets) {
            for (Method m : listenerMethods(listener.getClass())) {
                if (!m.getParameterTypes()[0].isAssignableFrom(event.getClass())) continue;
                try {
                    m.invoke(listener, event);
                } catch (InvocationTargetException e) {
                    errors.add(e.getCause());
                    log.error("Listener " + listener.getClass().getName() + "." + m.getName() + " failed on " + event.getClass().getSimpleName(), e.getCause());
                } catch (IllegalAccessException e) {
                    errors.add(e);
                    log.error("Listener " + listener.getClass().getName() + "." + m.getName() + " cannot be called", e);
                }
            }
        }
    }

    private static List<Method> listenerMethods(Class<?> type) {
        List<Method> out = new ArrayList<>();
        for (Method m : type.getMethods())
            if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1 && !m.isBridge()) {
                m.trySetAccessible();
                out.add(m);
            }
        out.sort(java.util.Comparator.comparing(Method::getName));
        return out;
    }

    /** The registered listeners. */
    public synchronized List<Object> listeners() { return new ArrayList<>(listeners); }
    /** Every event published so far, in order. */
    public List<Object> published() { synchronized (published) { return new ArrayList<>(published); } }
    /** The exceptions listeners threw so far. */
    public List<Throwable> errors() { synchronized (errors) { return new ArrayList<>(errors); } }
}
