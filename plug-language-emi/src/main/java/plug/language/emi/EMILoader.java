/*
 * Loads an EMI runtime for a model file, connecting either to a remote analysis server or to a
 * standalone interpreter according to properties read from that file. getRuntime hashes the file
 * with SHA-256. It returns the cached runtime while that hash matches the one recorded after the
 * last successful load. Otherwise it closes the old runtime and builds a new one. The two init
 * methods read the address, port and mode-specific properties, check the address, and store the
 * new client and runtime in fields that later calls share.
 */
package plug.language.emi;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.common.net.InetAddresses;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.standalone.client.EMISynchronousStandaloneClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import plug.core.ILanguageLoader;
import plug.language.emi.runtime.EMIRuntime;
import plug.language.emi.runtime.PropertyKind;
import plug.language.emi.runtime.PropertyManager;

public class EMILoader implements ILanguageLoader<EMIRuntime> {

	/**
	 * SHA-256 hex digest of the model file at the last successful load; null until then, so the
	 * first call loads.
	 */
	private String lastChecksum;
	private EMISynchronousClient client = null;
	private EMIRuntime runtime = null;
	
	
	
	public EMILoader()
	{
		lastChecksum = null;
	}
	

	@Override
	public EMIRuntime getRuntime(URI uri, Map<String, Object> options) {
		System.out.println("Get runtime");
		File file = new File(uri);
		// Null when the file cannot be read, which never equals the stored digest and so forces a
		// reload.
		String checksum = getChecksum(file);
		
		// Reuse the current runtime when the model file is unchanged
		if (runtime != null && lastChecksum != null && lastChecksum.equals(checksum)) {
			System.out.println("Return same runtime");
			return runtime;
		} else {
			// The old runtime is cleared before loading, so if loading fails the loader holds no
			// runtime and the next call loads again.
			if (runtime != null) {
				System.out.println("Close runtime");
				runtime.close();
				runtime = null;
			}
			
			System.out.println("Load new runtime");
			PropertyManager propManager = new PropertyManager(file);
			
			String modelURIPath = uri.getPath();
			// Directory of the model file, used to resolve a relative EMI model path; for example,
			// /work/models/a.emi gives /work/models.
			String configPath = new File(modelURIPath).getParent();
			
			try {
				String mode = propManager.getProperty(PropertyKind.MODE);
				// If getProperty returns null for the mode, the string switch throws
				// NullPointerException, which the catch below does not wrap.
				switch (mode) {
				case "remote":
					initRuntimeInRemoteMode(propManager);
					break;
				case "standalone":
					initRuntimeInStandaloneMode(propManager, configPath);
					break;
				default:
					throw new EMIException("Unknown mode (only \"remote\" or \"standalone\" are available)");
				}
				
				// The digest is recorded only after initialisation succeeds.
				lastChecksum = getChecksum(file);
			} catch (EMIException | IOException e) {
				// Checked EMI and I/O failures become unchecked, since getRuntime declares no
				// checked exceptions.
				throw new IllegalStateException("EMI loader exception: " + e.getMessage(), e);
			} finally {
				propManager.close();
			}
			return runtime;
		}
	}

	/**
	 * A missing port falls back to the analysis port, not the interpreter port; a non-numeric port
	 * throws NumberFormatException, which the caller does not catch.
	 */
	private void initRuntimeInRemoteMode(PropertyManager propManager) throws EMIException {
		String address = propManager.getProperty(PropertyKind.ADDRESS);
		if (address == null) {
			address = EMIRuntimeOptions.DEFAULT_IP_ADDRESS;
		}
		String portString = propManager.getProperty(PropertyKind.PORT);
		int port = 0;
		if (portString == null) {
			port = EMIRuntimeOptions.DEFAULT_EMI_ANALYSIS_PORT;
		} else {
			port = Integer.parseInt(portString);
		}
		
		// Only the exact string localhost or an IP literal passes; a host name such as server1 is
		// rejected before any connection.
		if (!"localhost".contentEquals(address) && !InetAddresses.isInetAddress(address)) {
			System.err.println("EMI: address=" + address + " is not an IP address");
			throw new EMIException("Invalid IP address");
		}
		
		client = new EMISynchronousClient(address, port);
		runtime = new EMIRuntime(client);
	}
	
	private void initRuntimeInStandaloneMode(PropertyManager propManager, String configPath)
			throws EMIException, IOException {
		String address = propManager.getProperty(PropertyKind.ADDRESS);
		if (address == null) {
			address = EMIRuntimeOptions.DEFAULT_IP_ADDRESS;
		}
		String portString = propManager.getProperty(PropertyKind.PORT);
		int port = 0;
		if (portString == null) {
			port = EMIRuntimeOptions.DEFAULT_INTERPRETER_PORT;
		} else {
			port = Integer.parseInt(portString);
		}
		
		// Relative model paths are resolved against the configuration file's directory
		String emiModelString = propManager.getProperty(PropertyKind.EMI_MODEL);
		// With the configuration in /work/models and EMI_MODEL set to ../uml/m, the path becomes
		// the canonical /work/uml/m; an absolute or missing value passes through unchanged.
		Path emiModelPath = emiModelString == null ? null : Paths.get(emiModelString);
		String emiModel = null;
		if (emiModelPath == null || emiModelPath.isAbsolute()) {
			emiModel = emiModelString;
		} else {
			System.out.println("configPath=" + configPath);
			emiModel = Paths.get(configPath, emiModelString).toFile().getCanonicalPath();
		}
		
		System.out.println("emiModel=" + emiModel);
		String emiHome = propManager.getProperty(PropertyKind.EMI_HOME);
		
		String target = propManager.getProperty(PropertyKind.TARGET);
		String compiler = propManager.getProperty(PropertyKind.COMPILER);
		String makeTool = propManager.getProperty(PropertyKind.MAKE_TOOL);
		String dwarfTool = propManager.getProperty(PropertyKind.DWARF_TOOL);
		String withTranslationStr = propManager.getProperty(PropertyKind.WITH_TRANSLATION);
		// Each flag stays on unless the property is exactly false or 0, so a missing property or
		// FALSE leaves it on.
		boolean withTranslation = !"false".equals(withTranslationStr) && !"0".equals(withTranslationStr);
		String withAtomEvaluationStr = propManager.getProperty(PropertyKind.WITH_ATOM_EVALUATION);
		boolean withAtomEvaluation = !"false".equals(withAtomEvaluationStr)
				&& !"0".equals(withAtomEvaluationStr);
		
		if (!"localhost".contentEquals(address) && !InetAddresses.isInetAddress(address)) {
			System.err.println("EMI: address=" + address + " is not an IP address");
			throw new EMIException("Invalid IP address");
		}
		
		// Translation needs the model, target and dwarf tool; atom evaluation needs the model, EMI
		// home, target, compiler and make tool; with neither flag only the address and port are
		// passed.
		if (withTranslation && withAtomEvaluation) {
			client = new EMISynchronousStandaloneClient(
					address, port,
					emiModel,
					emiHome, target, compiler, makeTool, dwarfTool);
		} else if (withTranslation) {
			client = new EMISynchronousStandaloneClient(
					address, port,
					emiModel, target, dwarfTool);
		} else if (withAtomEvaluation) {
			client = new EMISynchronousStandaloneClient(
					address, port,
					emiModel,
					emiHome, target, compiler, makeTool);
		} else {
			client = new EMISynchronousStandaloneClient(
					address, port);
		}
		runtime = new EMIRuntime(client);
	}
	
	/**
	 * Returns the lowercase hex SHA-256 of the file contents, or null after printing the stack
	 * trace if reading fails.
	 */
	private String getChecksum(File file) {
		String checksum = null;
		try {
			HashCode hashCode = Files.asByteSource(file).hash(Hashing.sha256());
			checksum = hashCode.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return checksum;
	}
	
}
