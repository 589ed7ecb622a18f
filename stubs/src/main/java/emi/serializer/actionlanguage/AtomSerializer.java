/*
 * Stand-in for the serializer library's atom serializer (see the class comment).
 */
package emi.serializer.actionlanguage;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the serializer library's atom serializer: writes an atom, a C expression over the
 * interpreter's configuration (a const Store *store, see the interpreter's store.h), as the C
 * source atoms/gen/atom_<ID>.c of the model, a function atom_evaluate that the interpreter calls.
 */
public class AtomSerializer {

	private File genDir;

	public void init(String emiModel, String modelName, String target) throws IOException {
		if (!new File(emiModel + "/uml/" + modelName + ".uml").isFile()) {
			throw new IOException("Atom serializer: " + emiModel + " has no uml/" + modelName + ".uml");
		}
		genDir = new File(emiModel + "/atoms/gen");
	}

	public void serialize(String code, String idHexa) {
		try (PrintWriter writer = new PrintWriter(new File(genDir, "atom_" + idHexa + ".c"), StandardCharsets.UTF_8)) {
			writer.println("/* atom: " + code.replace("*/", "* /") + " */");
			writer.println("#include \"store.h\"");
			writer.println();
			writer.println("int32_t atom_evaluate(const Store *store)");
			writer.println("{");
			writer.println("\treturn (" + code + ");");
			writer.println("}");
		} catch (IOException e) {
			System.err.println("Atom serializer: cannot write atom " + idHexa + " (" + e.getMessage() + ")");
		}
	}
}
