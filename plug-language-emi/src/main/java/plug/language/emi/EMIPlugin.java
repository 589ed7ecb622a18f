/*
 * Registers EMI as the language for .emi files, handing out one shared loader so its cached
 * runtime is reused, and wrapping each runtime in a new view.
 */
package plug.language.emi;

import plug.core.ILanguagePlugin;
import plug.core.IRuntimeView;
import plug.language.emi.runtime.EMIRuntime;

public class EMIPlugin implements ILanguagePlugin<EMIRuntime> {
	
	private EMILoader loader;
	
	public EMIPlugin() {
		this.loader = new EMILoader();
	}
	
	@Override
	public String[] getExtensions() {
		return new String[] { ".emi" };
	}

	@Override
	public String getName() {
		return "EMI";
	}

	@Override
	public EMILoader getLoader() {
		return loader;
	}

	@Override
	public IRuntimeView<?, ?> getRuntimeView(EMIRuntime runtime) {
		return new EMIRuntimeView(runtime);
	}

}
