/*
 * Stand-in for the model-checking framework's language loader: makes the runtime of a model file.
 */
package plug.core;

import java.net.URI;
import java.util.Map;

public interface ILanguageLoader<R> {
	R getRuntime(URI uri, Map<String, Object> options);
}
