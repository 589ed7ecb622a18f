/*
 * Builds a Translator from a model path, a target name and a tool name, choosing the generator
 * that reads the layout from the build output.
 */
package emi.analysis.server.translator;

import java.io.IOException;

public final class TranslatorFactory {

	private TranslatorFactory() {}

	public static Translator buildTranslator(String emiModel, String target, String dwarfTool, boolean log) throws IOException {
		// A null target falls back to host and a null tool to the default tool, so model "m" with
		// no target is searched in "m/build/host/".
		String targetUsed = target != null ? target : "host";
		String dwarfToolUsed = dwarfTool != null ? dwarfTool : Translator.DEFAULT_DWARF_TOOL;
		String searchDir = emiModel + "/" + "build/" + targetUsed + "/";

		Translator.IMetaECTreeGenerator metaECTreeGenerator;
		switch (dwarfToolUsed) {
		case "pahole":
			metaECTreeGenerator = new MetaECTreeGeneratorPahole(searchDir);
			break;
		case "objdump":
			metaECTreeGenerator = new MetaECTreeGeneratorObjdump(searchDir);
			break;
		case "dwarfdump":
			metaECTreeGenerator = new MetaECTreeGeneratorDwarfdump(searchDir);
			break;
		default:
			throw new IOException("The dwarf tool \"" + dwarfTool + "\" is not supported");
		}

		Translator.ITranslationBuilder translationBuilder = new TranslationBuilderJson();

		Translator translator = new Translator(searchDir, emiModel, metaECTreeGenerator, translationBuilder, log);
		// With logging on, the newly built layout tree is printed once.
		if (log) {
			translator.displayMetaECTree();
		}

		return translator;

	}

}
