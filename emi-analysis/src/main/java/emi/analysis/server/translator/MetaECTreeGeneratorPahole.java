/*
 * Loads a pahole text listing and expands a root item into a tree of member items from the printed
 * struct layouts. collectItems takes the root type's "struct Name { ... };" block and reads its
 * total size from the summary comment. It then parses the top-level field lines with their offset
 * and size comments, and turns each anonymous union block into a "union" item whose members share
 * the union's offset. Single composite items recurse through generateMetaECTree, arrays split into
 * per-element items, and zero-count arrays get their size and count patched by fixPaholeClangBug.
 */
package emi.analysis.server.translator;

import static emi.analysis.server.translator.Translator.createArrayItemName;
import static emi.analysis.server.translator.Translator.isPrimitiveType;
import static emi.analysis.server.translator.Translator.isUMLType;
import static emi.analysis.server.translator.Translator.isUnion;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import emi.analysis.server.translator.Translator.IMetaECTreeGenerator;
import emi.analysis.server.translator.Translator.MetaECTreeItem;

public class MetaECTreeGeneratorPahole implements IMetaECTreeGenerator {

	private static final String PAHOLE_FILE = "interpreter.pahole";

	private File paholeFile;

	private String paholeString;

	/**
	 * Fails unless the file is an existing regular file, is non-empty and contains a Store struct
	 * block. matchStructure itself throws when that block is missing.
	 */
	public MetaECTreeGeneratorPahole(String searchDir) throws IOException {
		String paholeFileName = searchDir + "/" + PAHOLE_FILE;
		paholeFile = new File(paholeFileName);
		if (!paholeFile.exists() || !paholeFile.isFile()) {
			throw new IOException("Pahole (Meta EC Tree Generator): " + paholeFileName + " is not a valid file");
		}
		collectPaholeInformations();
		if (matchStructure("Store") == null) {
			throw new IOException("Pahole (Meta EC Tree Generator): " + paholeFileName + " is not a valid pahole file");
		}
	}

	private void collectPaholeInformations() throws IOException {
		DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(paholeFile)));
		// The whole file is read at once into a buffer sized from the file length and decoded with
		// the default charset.
		byte[] buffer = new byte[(int) paholeFile.length()];
		try {
			stream.readFully(buffer);
		} catch (IOException e) {
			throw new IOException("Pahole (Meta EC Tree Generator): " + e.getMessage());
		} finally {
			stream.close();
		}
		paholeString = new String(buffer);
		if (paholeString.length() == 0) {
			throw new IOException("Pahole (Meta EC Tree Generator): " + paholeFile.getName() + " is an empty file");
		}
	}

	@Override
	public void generateMetaECTree(MetaECTreeItem treeRoot) throws IOException {
		List<MetaECTreeItem> items = collectItems(treeRoot.getType(), treeRoot.getOffset());
		for (MetaECTreeItem item : items) {
			String typeName = item.getType();
			if (item.getNbElements() == 1) {
				if (!isPrimitiveType(typeName) && !isUMLType(typeName) && !isUnion(typeName)) {
					generateMetaECTree(item);
				}
			} else {
				generateMetaECTreeFromItemArray(item);
			}
			treeRoot.getChildren().add(item);
		}
	}

	private void generateMetaECTreeFromItemArray(MetaECTreeItem itemArray) throws IOException {
		List<MetaECTreeItem> children = new ArrayList<MetaECTreeItem>();
		// Example: size 24 with 3 elements gives 8-byte elements at offset, offset+8 and
		// offset+16.
		int sizeElement = itemArray.getSize() / Math.max(1, itemArray.getNbElements());
		int offset = itemArray.getOffset();
		for (int i = 0; i < itemArray.getNbElements(); i++) {
			MetaECTreeItem item = new MetaECTreeItem(itemArray.getType(), createArrayItemName(itemArray.getName(), i), 1,
					offset + (i * sizeElement), sizeElement, null);
			children.add(item);
			if (!isPrimitiveType(itemArray.getType()) && !isUMLType(itemArray.getType()) && !isUnion(itemArray.getType())) {
				generateMetaECTree(item);
			}
		}
		itemArray.getChildren().addAll(children);
	}

	private List<MetaECTreeItem> collectItems(String nodeTypeName, int globalOffset) throws IOException {
		List<MetaECTreeItem> result = new ArrayList<MetaECTreeItem>();

		String paholeStructString = matchStructure(nodeTypeName);
		int structSize = matchStructureSize(nodeTypeName, paholeStructString);
		result.addAll(matchStructureFields(paholeStructString, globalOffset, structSize));

		result.addAll(matchUnion(paholeStructString, globalOffset));

		return result;
	}

	private String matchStructure(String structName) throws IOException {
		// Takes the first "struct Name {" block up to a line that is exactly "};". Inner lines are
		// consumed possessively while they do not start with "}", so the indented closing braces
		// of union blocks do not end the match.
		Matcher matcher = Pattern.compile("struct " + structName + " \\{.*(?:\n[^}].*)*+\n\\};\n").matcher(paholeString);
		if (matcher.find()) {
			return matcher.group(0);
		} else {
			throw new IOException("Pahole (Meta EC Tree Generator): " + paholeFile.getName() + " does not provide the needed " + structName
					+ " structure");
		}
	}

	private int matchStructureSize(String structName, String paholeStructString) throws IOException {
		String pattern = "[/][*] size: (([\\p{Digit}]+)), cachelines: ([\\p{Digit}]+), members: ([\\p{Digit}]+) [*][/]"; // size:
																															// (nb),
																															// cachelines:
																															// nb3,
																															// members:
																															// nb4
		Matcher matcher = Pattern.compile(pattern).matcher(paholeStructString);
		if (matcher.find()) {
			return Integer.parseInt(matcher.group(1)); // size (nb)
		} else {
			throw new IOException("Pahole (Meta EC Tree Generator): " + paholeFile.getName() + " does not provide the needed " + structName
					+ " structure size");
		}
	}

	/**
	 * Each field line starts with a newline and one tab, so the two-tab lines inside union blocks
	 * are skipped. The type is one or two words with an optional trailing "*", and the name may
	 * carry "[N]". The comment gives offset then size, and a following "XXX n bytes hole" comment
	 * is captured as padding.
	 */
	private List<MetaECTreeItem> matchStructureFields(String paholeStructString, int globalOffset, int structSize) throws IOException {
		List<MetaECTreeItem> result = new ArrayList<MetaECTreeItem>();

		String typeNamePattern = "([\\p{Alpha}][\\p{Alnum}_]*(?:[ ][\\p{Alnum}_]+)?(?:[\\p{Space}][*])*)";
		String namePattern = "([\\p{Alpha}][\\p{Alnum}_]*)(?:\\[([\\p{Digit}]+)\\])?";
		String offsetPattern = "([\\p{Digit}]+)";
		String sizePattern = "([\\p{Digit}]+)";
		String paddingPattern = "(?:\n\n\t[/][*] XXX (?:([\\p{Digit}]+)) bytes hole, try to pack [*][/])?";
		int typeNameIndex = 1;
		int nameIndex = 2;
		int arraySizeIndex = 3;
		int offsetIndex = 4;
		int sizeIndex = 5;
		int paddingIndex = 6;
		String pattern = "\n\t" + typeNamePattern + "[\\p{Space}]+" + namePattern + ";[\\p{Space}]+[/][*][\\p{Space}]+" + offsetPattern
				+ "[\\p{Space}]+" + sizePattern + "[\\p{Space}]+[*][/]" + paddingPattern;
		Matcher matcher = Pattern.compile(pattern).matcher(paholeStructString);
		String typeName;
		String name;
		int nbElements;
		int size;
		int relativeOffset;
		int offset;
		String padding;
		while (matcher.find()) {
			typeName = matcher.group(typeNameIndex);
			name = matcher.group(nameIndex);
			// The relative offset is shifted by the parent's absolute offset, so 8 inside a struct
			// at 16 gives 24.
			relativeOffset = Integer.parseInt(matcher.group(offsetIndex));
			offset = globalOffset + relativeOffset;
			size = Integer.parseInt(matcher.group(sizeIndex));
			padding = matcher.group(paddingIndex);
			// A name without brackets means one element, while "[0]" yields zero, which
			// fixPaholeClangBug handles.
			nbElements = computeNbElements(matcher.group(arraySizeIndex));
			MetaECTreeItem item = new MetaECTreeItem(typeName, name, nbElements, offset, size, null);
			fixPaholeClangBug(item, structSize, padding, relativeOffset);
			result.add(item);
		}
		return result;
	}

	private int computeNbElements(String arraySize) {
		if (arraySize != null) {
			return Integer.parseInt(arraySize);
		} else {
			return 1;
		}
	}

	/**
	 * Acts only on zero-element items. A zero size is replaced by the following hole size, or else
	 * by the bytes left to the struct end; struct size 64 and field offset 48 give 16. For a
	 * non-primitive type, the count becomes size divided by that type's struct size, truncating,
	 * so 16 bytes of an 8-byte struct gives 2.
	 */
	private void fixPaholeClangBug(MetaECTreeItem item, int structSize, String padding, int relativeOffset) throws IOException {
		if (item.getNbElements() == 0) {
			if (item.getSize() == 0) {
				if (padding != null) {
					item.setSize(Integer.parseInt(padding));
				} else {
					item.setSize(structSize - relativeOffset);
				}
			}
			if (item.getSize() > 0 && !isPrimitiveType(item.getType())) {
				String psString = matchStructure(item.getType());
				int sSize = matchStructureSize(item.getName(), psString);
				item.setNbElements(item.getSize() / sSize);
			}
		}
	}

	/**
	 * Finds each "union {" block whose closing "\t};" line carries an offset and size comment.
	 * Each member is placed at the union's absolute offset and split or expanded immediately, then
	 * wrapped in an item typed and named "union" that carries the union's size.
	 */
	private List<MetaECTreeItem> matchUnion(String paholeStructString, int globalOffset) throws IOException {
		List<MetaECTreeItem> result = new ArrayList<MetaECTreeItem>();

		String typeNamePattern = "([\\p{Alpha}][\\p{Alnum}_]*(?:[ ][\\p{Alnum}_]+)?(?:[\\p{Space}][*])*)";
		String namePattern = "([\\p{Alpha}][\\p{Alnum}_]*)(?:\\[([\\p{Digit}]+)\\])?";
		String offsetPattern = "([\\p{Digit}]+)";
		String sizePattern = "([\\p{Digit}]+)";
		int unionOffsetIndex = 1;
		int unionSizeIndex = 2;
		String pattern = "union \\{.*(?:\n\t[^}].*)*+\n\t};[\\p{Space}]+[/][*][\\p{Space}]+" + offsetPattern + "[\\p{Space}]+" + sizePattern
				+ "[\\p{Space}]+[*][/]";
		Matcher matcherUnion = Pattern.compile(pattern).matcher(paholeStructString);
		while (matcherUnion.find()) {
			List<MetaECTreeItem> children = new ArrayList<MetaECTreeItem>();
			String union = matcherUnion.group(0);
			int unionOffset = globalOffset + Integer.parseInt(matcherUnion.group(unionOffsetIndex));
			int unionSize = Integer.parseInt(matcherUnion.group(unionSizeIndex));
			int typeNameIndex = 1;
			int nameIndex = 2;
			int arraySizeIndex = 3;
			int sizeIndex = 4;
			// Member lines are indented two tabs. Their comment may hold an offset before the
			// size, and only the size is kept.
			pattern = "\t\t" + typeNamePattern + "[\\p{Space}]+" + namePattern + ";[\\p{Space}]+[/][*][\\p{Space}]+"
					+ "(?:[\\p{Digit}]+[\\p{Space}]+)?" + sizePattern + "[\\p{Space}]+[*][/]";
			Matcher matcher = Pattern.compile(pattern).matcher(union);
			String typeName;
			String name;
			int size;
			int nbElements;
			while (matcher.find()) {
				typeName = matcher.group(typeNameIndex);
				name = matcher.group(nameIndex);
				size = Integer.parseInt(matcher.group(sizeIndex));
				nbElements = computeNbElements(matcher.group(arraySizeIndex));
				MetaECTreeItem item = new MetaECTreeItem(typeName, name, nbElements, unionOffset, size, null);
				children.add(item);
				if (nbElements != 1) {
					generateMetaECTreeFromItemArray(item);
				} else if (!isPrimitiveType(typeName) && !isUMLType(typeName) && !isUnion(typeName)) {
					generateMetaECTree(item);
				}
			}
			MetaECTreeItem unionItem = new MetaECTreeItem("union", "union", 1, unionOffset, unionSize, children);
			result.add(unionItem);
		}

		return result;
	}

	@Override
	public void close() throws IOException {
		paholeString = null;
	}

}
