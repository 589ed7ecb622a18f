/*
 * Stand-in for the model-checking framework's announcer: hands each event announced to the listeners of its type.
 */
package plug.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Announcer {
	private final List<Class<?>> types = new ArrayList<>();
	private final List<BiConsumer<Announcer, Object>> listeners = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public <E> void when(Class<E> type, BiConsumer<Announcer, E> listener) {
		types.add(type);
		listeners.add((BiConsumer<Announcer, Object>) listener);
	}

	public void announce(Object event) {
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).isInstance(event)) {
				listeners.get(i).accept(this, event);
			}
		}
	}
}
