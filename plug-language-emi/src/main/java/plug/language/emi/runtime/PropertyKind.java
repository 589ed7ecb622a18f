/*
 * Keys a .emi settings file may set; getKey gives the exact text left of '=' in the file, such as
 * emiModel for EMI_MODEL.
 */
package plug.language.emi.runtime;

/**
 * The keys of a .emi settings file.
 */
public enum PropertyKind {
	MODE("mode"),
	ADDRESS("address"),
	PORT("port"),
	EMI_MODEL("emiModel"),
	EMI_HOME("emiHome"),
	TARGET("target"),
	COMPILER("compiler"),
	MAKE_TOOL("makeTool"),
	DWARF_TOOL("dwarfTool"),
	WITH_TRANSLATION("withTranslation"),
	WITH_ATOM_EVALUATION("withAtomEvaluation");

	private final String key;

	private PropertyKind(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
