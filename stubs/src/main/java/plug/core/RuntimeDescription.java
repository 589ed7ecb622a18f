/*
 * Stand-in for the model-checking framework's runtime description: a language module and how to get its runtime
 * (the stand-in needs only the runtime).
 */
package plug.core;

import java.util.function.Supplier;

public class RuntimeDescription {
	private final Supplier<? extends ITransitionRelation<?, ?>> runtimeSupplier;

	public RuntimeDescription(ILanguagePlugin<?> module, Supplier<? extends ITransitionRelation<?, ?>> runtimeSupplier) {
		this.runtimeSupplier = runtimeSupplier;
	}

	public ITransitionRelation<?, ?> getRuntime() {
		return runtimeSupplier.get();
	}
}
