package plug.language.emi.model;

import emi.analysis.model.EMIConfiguration;

import java.util.Arrays;

/**
 * A configuration of the EMI runtime: an EMI configuration, equal to another when their bytes are.
 */
public class PlugRuntimeConfiguration {

	private final EMIConfiguration configuration;

	public PlugRuntimeConfiguration(EMIConfiguration configuration) {
		this.configuration = configuration;
	}

	public EMIConfiguration getEMIConfiguration() {
		return configuration;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PlugRuntimeConfiguration
				&& Arrays.equals(((PlugRuntimeConfiguration) obj).configuration.getData().array(), configuration.getData().array());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(configuration.getData().array());
	}

	@Override
	public String toString() {
		return configuration.toString();
	}
}
