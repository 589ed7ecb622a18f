package plug.language.emi.example;

import emi.analysis.model.EMIFireableTransitionComposite;

import java.io.File;
import java.util.Collections;
import java.util.List;

import plug.core.IFiredTransition;
import plug.core.view.ConfigurationItem;
import plug.explorer.BFSExplorer;
import plug.language.emi.EMIPlugin;
import plug.language.emi.EMIRuntimeView;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;
import plug.statespace.SimpleStateSpaceManager;

/**
 * Example of the host's part: loads the runtime of a .emi settings file through the EMI plugin,
 * explores it and prints, through the runtime view, the items of each configuration and the
 * description of each transition.
 * Argument: the .emi settings file.
 */
public final class HostExample {

	private HostExample() {
	}

	public static void main(String[] args) {
		EMIPlugin plugin = new EMIPlugin();
		EMIRuntime runtime = plugin.getLoader().getRuntime(new File(args[0]).toURI(), Collections.emptyMap());
		EMIRuntimeView view = (EMIRuntimeView) plugin.getRuntimeView(runtime);
		SimpleStateSpaceManager<PlugRuntimeConfiguration, EMIFireableTransitionComposite> stateSpace = new SimpleStateSpaceManager<>();
		stateSpace.fullConfigurationStorage();
		stateSpace.fullTransitionStorage();
		new BFSExplorer<>(runtime, stateSpace).execute();
		int index = 0;
		for (PlugRuntimeConfiguration configuration : stateSpace.getVertices()) {
			System.out.println("configuration " + index++ + ":");
			print(view.getConfigurationItems(configuration), "  ");
			for (IFiredTransition<PlugRuntimeConfiguration, EMIFireableTransitionComposite> transition : stateSpace.getOutgoingEdges(configuration)) {
				System.out.println("  transition: " + view.getFireableTransitionDescription(transition.getAction()));
			}
		}
		runtime.close();
	}

	private static void print(List<ConfigurationItem> items, String indent) {
		for (ConfigurationItem item : items) {
			System.out.println(indent + item.getName());
			print(item.getChildren(), indent + "  ");
		}
	}
}
