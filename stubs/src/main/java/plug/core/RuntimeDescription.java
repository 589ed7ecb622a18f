/*
 * Stand-in for the model-checking framework's runtime description: a language module and how to get its runtime.
 */
package plug.core;

import java.util.function.Supplier;

public class RuntimeDescription {
	private final ILanguagePlugin<?> module;
	private final Supplier<? extends ITransitionRelation<?, ?>> runtimeSupplier;

	public RuntimeDescription(ILanguagePlugin<?> module, Supplier<? extends ITransitionRelation<?, ?>> runtimeSupplier) {
		this.module = module;
		this.runtimeSupplier = runtimeSupplier;
	}

	public ILanguagePlugin<?> getModule() {
		return module;
	}

	public ITransitionRelation<?, ?> getRuntime() {
		return runtimeSupplier.get();
	}
}
