/*
 * Presents EMI runtime states and transitions for display by asking the runtime for a translation
 * of each and deserializing that string with the matching JSON translator. Both translators are
 * created once per view and reused on every call.
 */
package plug.language.emi;

import emi.analysis.model.EMIFireableTransitionComposite;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import plug.core.IRuntimeView;
import plug.core.view.ConfigurationItem;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;
import plug.language.emi.translator.PlugConfigurationJson;
import plug.language.emi.translator.PlugTransitionJson;

public class EMIRuntimeView implements IRuntimeView<PlugRuntimeConfiguration, EMIFireableTransitionComposite> {

	private EMIRuntime runtime;
	private PlugTransitionJson transitionJson;
	private PlugConfigurationJson configurationJson;
	
	public EMIRuntimeView(EMIRuntime runtime) {
		this.runtime = runtime;
		this.transitionJson = new PlugTransitionJson();
		this.configurationJson = new PlugConfigurationJson();
	}
	
	@Override
	public EMIRuntime getRuntime() {
		return runtime;
	}

	@Override
	public List<ConfigurationItem> getConfigurationItems(PlugRuntimeConfiguration value) {
		// The configuration is unwrapped to its EMI configuration before translation, and the
		// single resulting item is returned as an immutable one-element list.
		String translation = runtime.getTranslation(value.getEMIConfiguration());
		ConfigurationItem item = configurationJson.deserialize(translation);
		return Collections.singletonList(item);
	}

	@Override
	public String getFireableTransitionDescription(EMIFireableTransitionComposite action) {
		String translation = runtime.getTranslation(action);
		return transitionJson.deserialize(translation);
	}
	
	/**
	 * Accepts any action: EMI transitions get their translated description, anything else gets its
	 * toString, and null gives the string null.
	 */
	public String getActionDescription(Object action) {
		String description = null;
		if (action instanceof EMIFireableTransitionComposite) {
			description = getFireableTransitionDescription((EMIFireableTransitionComposite) action);
		} else {
			description = Objects.toString(action);
		}
		return description;
	}

}
