/*
 * Stand-in for the model-checking framework's language plugin: what a host loads for a language.
 */
package plug.core;

public interface ILanguagePlugin<R extends ITransitionRelation<?, ?>> {
	String[] getExtensions();

	String getName();

	ILanguageLoader<R> getLoader();

	IRuntimeView<?, ?> getRuntimeView(R runtime);
}
