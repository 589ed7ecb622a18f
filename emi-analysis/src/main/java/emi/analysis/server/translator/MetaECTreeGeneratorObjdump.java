/*
 * Loads an objdump text dump of DWARF debug entries and expands a root item into a tree of member
 * items, each with type, name, element count, absolute offset and size. generateMetaECTree looks
 * up the root's type as a structure. matchMembers parses the members one nesting level below it,
 * and searchType follows each member's type reference through typedefs and arrays to a structure,
 * union or base type. Single composite items recurse back into generateMetaECTree, arrays are
 * split into one item per element, and unnamed unions are expanded by address. Every lookup runs a
 * regular expression over the file text in objdumpString.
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

public class MetaECTreeGeneratorObjdump implements IMetaECTreeGenerator {

	private static final String OBJDUMP_FILE = "interpreter.objdump";

	/**
	 * Slots of the String arrays built by matchObjectByName, matchObjectByAddress and searchType.
	 * Slot 0 holds the whole matched object text and DW_NB_INDEX is the array length. Only
	 * searchType fills the element-count slot, and only the object matchers fill the level slot.
	 */
	private static final int DW_INDEX_ADDRESS = 1;
	private static final int DW_INDEX_TAG_TYPE = 2;
	private static final int DW_INDEX_NAME = 3;
	private static final int DW_INDEX_SIZE = 4;
	private static final int DW_INDEX_TYPE = 5;
	private static final int DW_INDEX_NB_ELEMENTS = 6;
	private static final int DW_INDEX_LEVEL = 7;
	private static final int DW_NB_INDEX = 8;

	private File objdumpFile;

	private String objdumpString;

	/**
	 * Fails unless the file is an existing regular file, is non-empty and declares a structure
	 * named Store. The name lookup itself throws IOException when Store is absent.
	 */
	public MetaECTreeGeneratorObjdump(String searchDir) throws IOException {
		String objdumpFileName = searchDir + "/" + OBJDUMP_FILE;
		objdumpFile = new File(objdumpFileName);
		if (!objdumpFile.exists() || !objdumpFile.isFile()) {
			throw new IOException("Objdump (Meta EC Tree Generator): " + objdumpFileName + " is not a valid objdump file");
		}
		collectObjdumpInformations();
		if (matchObjectByName("Store", "DW_TAG_structure_type")[0] == null) {
			throw new IOException("Objdump (Meta EC Tree Generator): " + objdumpFileName + " is not a valid Objdump file");
		}
	}

	private void collectObjdumpInformations() throws IOException {
		DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(objdumpFile)));
		// The buffer is sized from the file length cast to int, so the file is read in one piece;
		// readFully fails if fewer bytes arrive.
		byte[] buffer = new byte[(int) objdumpFile.length()];
		try {
			stream.readFully(buffer);
		} catch (IOException e) {
			throw new IOException("Objdump (Meta EC Tree Generator): " + e.getMessage());
		} finally {
			stream.close();
		}
		// Bytes are decoded with the platform default charset.
		objdumpString = new String(buffer);
		if (objdumpString.length() == 0) {
			throw new IOException("Objdump (Meta EC Tree Generator): " + objdumpFile.getName() + " is an empty file");
		}
	}

	@Override
	public void generateMetaECTree(MetaECTreeItem treeRoot) throws IOException {
		List<MetaECTreeItem> items = collectItems(treeRoot.getType(), treeRoot.getOffset(), null);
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
		// The element size is the total size divided by the count, guarded against zero. For
		// example, size 40 with 10 elements gives 4, placing elements at offset, offset+4, up to
		// offset+36.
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

	/**
	 * Finds the node by address when one is given, which is how unnamed unions are reached, and
	 * otherwise by name as a structure. Its members are parsed one level deeper, so a structure at
	 * level 1 has its members at level 2.
	 */
	private List<MetaECTreeItem> collectItems(String nodeTypeName, int globalOffset, String nodeTypeAddress) throws IOException {
		List<MetaECTreeItem> result = new ArrayList<MetaECTreeItem>();

		String[] groups;
		if (nodeTypeAddress != null) {
			groups = matchObjectByAddress(nodeTypeAddress);
		} else {
			groups = matchObjectByName(nodeTypeName, "DW_TAG_structure_type");
		}
		// index 0 holds the whole text of the matched object
		String objdumpItemString = groups[0];
		int level = 1;
		if (groups[DW_INDEX_LEVEL] != null) {
			level = Integer.parseInt(groups[DW_INDEX_LEVEL]);
		}

		// The node must carry a decimal DW_AT_byte_size, since Integer.parseInt throws
		// NumberFormatException on null.
		int itemSize = Integer.parseInt(matchIntegerAttribute("DW_AT_byte_size", false, objdumpItemString));
		result.addAll(matchMembers(objdumpItemString, globalOffset, itemSize, level + 1));

		return result;
	}

	private List<MetaECTreeItem> matchMembers(String objdumpStructString, int globalOffset, int structSize, int level)
			throws IOException {
		List<MetaECTreeItem> result = new ArrayList<MetaECTreeItem>();

		// Matches each member header at exactly the given level together with its
		// four-space-indented attribute lines. Headers of deeper entries begin with a single
		// space, so they end the match rather than joining it.
		Pattern p = Pattern.compile(
				"^ <" + level + "><\\p{XDigit}+>:[^:]*: \\d+ \\(DW_TAG_member\\)\n(^\\s{4}<.*?\n)*", Pattern.MULTILINE | Pattern.DOTALL);

		Matcher matcher = p.matcher(objdumpStructString);
		while (matcher.find()) {
			String member = matcher.group(0);

			// An unnamed member falls back below to searchType's name slot, which holds
			// "structure", "union" or null.
			String name = matchStringAttribute("DW_AT_name", member);

			// Hex digits of the referenced type's address without the 0x prefix, the form used in
			// entry headers.
			String type = matchIntegerAttribute("DW_AT_type", true, member);

			// A missing location counts as zero. With globalOffset 16 and location 8, the member
			// lands at 24.
			String sOffset = matchIntegerAttribute("DW_AT_data_member_location", false, member);
			int relativeOffset = 0;
			if (sOffset != null) {
				relativeOffset = Integer.parseInt(sOffset);
			}
			int offset = globalOffset + relativeOffset;

			String[] typeGroups = searchType(type);
			String address = typeGroups[DW_INDEX_ADDRESS];
			String typeName = typeGroups[DW_INDEX_TYPE];
			int nbElements = computeNbElements(typeGroups[DW_INDEX_NB_ELEMENTS]);
			int sizeOneElement = Integer.parseInt(typeGroups[DW_INDEX_SIZE]);
			// An array of 4 elements whose base type has byte size 4 gives 16.
			int size = sizeOneElement * nbElements;

			List<MetaECTreeItem> children = null;
			if (name == null) {
				name = typeGroups[DW_INDEX_NAME];
			}

			// searchType leaves the type name null for an unnamed structure or union, so the name
			// slot supplies "structure" or "union".
			if (typeName == null) {
				typeName = typeGroups[DW_INDEX_NAME];
			}

			// Only an unnamed union reaches the type name "union". Its members are fetched by the
			// union's address at the union's offset and are split or expanded on the spot, so the
			// item is built with its full subtree.
			if ("union".equals(typeName)) {
				children = new ArrayList<MetaECTreeItem>();
				children.addAll(collectItems(null, offset, address));
				for (MetaECTreeItem child : children) {
					if (child.getNbElements() != 1) {
						generateMetaECTreeFromItemArray(child);
					} else if (!isPrimitiveType(child.getType()) && !isUMLType(child.getType()) && !isUnion(child.getType())) {
						generateMetaECTree(child);
					}
				}
			}
			MetaECTreeItem item = new MetaECTreeItem(typeName, name, nbElements, offset, size, children);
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
	 * Returns the first entry with this tag whose first attribute line is DW_AT_name equal to the
	 * name, found in two passes. The first pass captures the nesting level and attribute block.
	 * The second recaptures the entry from its header with its address, running to the next
	 * "<level>" text, so nested child entries are included.
	 */
	private String[] matchObjectByName(String name, String tagType) throws IOException {

		String[] result = new String[DW_NB_INDEX];
		String objdumpObjectString;
		String objdumpAttributesString;
		String level;

		String beginPattern = "\\s{4}<\\p{XDigit}+>\\s*";
		// The optional group skips a parenthesised note and colon before the value. The name must
		// be directly followed by a newline, so only an exact name matches.
		Matcher matcher = Pattern.compile(
				"^ <(\\d+)><\\p{XDigit}+>:[^:]*: \\d+ \\(" + tagType + "\\)\n" + "(" + beginPattern + "DW_AT_name\\s*:(?:\\s*\\([^)]*\\):)?\\s*" + name
						+ "\n(?:" + beginPattern + ".*?\n)*)(?=^ <\\d+><)",
				Pattern.MULTILINE | Pattern.DOTALL).matcher(objdumpString);
		if (matcher.find()) {
			level = matcher.group(1);
			objdumpAttributesString = matcher.group(2);
		} else {
			throw new IOException("Objdump (Meta EC Tree Generator): " + objdumpFile.getName() + " does not provide the needed object \"" + name
					+ "\" of type " + tagType);
		}

		matcher = Pattern.compile(
				"^ <" + level + "><(\\p{XDigit}+)>:[^:]*: \\d+ \\(" + tagType + "\\)\n" + "(" + beginPattern
						+ "DW_AT_name\\s*:(?:\\s*\\([^)]*\\):)?\\s*" + name + "\n(?:" + beginPattern + ".*?\n)*).*?(?=<" + level + ">)",
				Pattern.MULTILINE | Pattern.DOTALL).matcher(objdumpString);
		if (matcher.find()) {
			objdumpObjectString = matcher.group(0);
			result[DW_INDEX_ADDRESS] = matcher.group(1);
		} else {
			throw new IOException("Objdump (Meta EC Tree Generator): " + objdumpFile.getName() + " does not provide the needed object \"" + name
					+ "\" of type " + tagType);
		}

		result[DW_INDEX_TAG_TYPE] = tagType;
		result[DW_INDEX_NAME] = name;
		result[0] = objdumpObjectString;
		// Size and referenced type are read from the attribute block alone, so a child entry's
		// attributes cannot be picked up.
		result[DW_INDEX_SIZE] = matchIntegerAttribute("DW_AT_byte_size", false, objdumpAttributesString);
		result[DW_INDEX_TYPE] = matchIntegerAttribute("DW_AT_type", true, objdumpAttributesString);
		result[DW_INDEX_LEVEL] = level;

		return result;
	}

	/**
	 * Performs the same two-pass lookup, keyed by header address and accepting any tag. The tag is
	 * captured in the second pass, and the name is null when the entry has none.
	 */
	private String[] matchObjectByAddress(String address) throws IOException {
		String[] result = new String[DW_NB_INDEX];
		String objdumpObjectString;
		String objdumpAttributesString;
		String level;

		Matcher matcher = Pattern
				.compile("^ <(\\d+)><" + address + ">:[^:]*: \\d+ \\((?:\\w*)\\)\n(.*?)(?=^ <\\d+><)", Pattern.MULTILINE | Pattern.DOTALL)
				.matcher(objdumpString);
		if (matcher.find()) {
			level = matcher.group(1);
			objdumpAttributesString = matcher.group(2);
		} else {
			throw new IOException(
					"Objdump (Meta EC Tree Generator): " + objdumpFile.getName() + " does not provide the needed object at address " + address);
		}

		matcher = Pattern.compile("^ <" + level + "><" + address + ">:[^:]*: \\d+ \\((\\w*)\\)\n.*?(?=<" + level + ">)",
				Pattern.MULTILINE | Pattern.DOTALL).matcher(objdumpString);
		if (matcher.find()) {
			objdumpObjectString = matcher.group(0);
			result[DW_INDEX_TAG_TYPE] = matcher.group(1);
		} else {
			throw new IOException(
					"Objdump (Meta EC Tree Generator): " + objdumpFile.getName() + " does not provide the needed object at address " + address);
		}

		result[0] = objdumpObjectString;
		result[DW_INDEX_ADDRESS] = address;
		result[DW_INDEX_NAME] = matchStringAttribute("DW_AT_name", objdumpAttributesString);
		result[DW_INDEX_SIZE] = matchIntegerAttribute("DW_AT_byte_size", false, objdumpAttributesString);
		result[DW_INDEX_TYPE] = matchIntegerAttribute("DW_AT_type", true, objdumpAttributesString);
		result[DW_INDEX_LEVEL] = level;

		return result;
	}

	/**
	 * Returns the first value of the attribute, or null if it is absent. Hex mode captures the
	 * digits inside "<0x...>" without the prefix.
	 */
	private String matchIntegerAttribute(String fieldName, boolean isHexa, String objdumpObjectString) {
		String result = null;
		String pattern;
		if (isHexa) {
			pattern = fieldName + "\\s*:\\s*<0x(\\p{XDigit}+)>";
		} else {
			pattern = fieldName + "\\s*:\\s*(\\d+)";
		}
		Pattern p = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = p.matcher(objdumpObjectString);
		if (matcher.find()) {
			result = matcher.group(1);
		}
		return result;
	}

	/**
	 * Captures the word characters that end the attribute's line, after the same optional
	 * parenthesised note the name lookups allow.
	 */
	private String matchStringAttribute(String fieldName, String objdumpObjectString) {
		String pattern = fieldName + "\\s*:(?:\\s*\\([^)]*\\):)?\\s*(\\w*)\n";
		Pattern p = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = p.matcher(objdumpObjectString);
		String result = null;
		if (matcher.find()) {
			result = matcher.group(1);
		}
		return result;
	}

	/**
	 * The count is DW_AT_upper_bound plus one, so an upper bound of 9 yields "10"; failing that it
	 * is DW_AT_count, and failing both it throws. The first occurrence in the entry text is used.
	 */
	private String matchNbElements(String objdumpObjectString) throws IOException {
		String nbElements = null;

		String upperBound = matchIntegerAttribute("DW_AT_upper_bound", false, objdumpObjectString);
		String count = matchIntegerAttribute("DW_AT_count", false, objdumpObjectString);

		if (upperBound != null) {
			nbElements = Integer.toString(Integer.parseInt(upperBound) + 1);
		} else {
			if (count == null) {
				throw new IOException("Objdump (Meta EC Tree Generator): size of array at address cannot be found");
			} else {
				nbElements = count;
			}
		}

		return nbElements;
	}

	/**
	 * Follows type references until a structure, union or base type ends the walk; any other tag,
	 * pointers included, raises IOException. The outermost typedef name is kept unless a structure
	 * or union replaces it. Example: typedef T over an array with upper bound 3 of a 4-byte base
	 * type yields type T, count "4" and element size "4".
	 */
	private String[] searchType(String typeAddress) throws IOException {
		String[] objGroups;

		String currentAddress = typeAddress;
		String typeName = null;
		String nbElements = "1";
		String typeSizeOneElement = null;
		String name = null;
		String address = null;

		while (currentAddress != null) {
			objGroups = matchObjectByAddress(currentAddress);

			switch (objGroups[DW_INDEX_TAG_TYPE]) {
			case "DW_TAG_typedef":
				if (typeName == null) {
					typeName = objGroups[DW_INDEX_NAME];
				}
				currentAddress = objGroups[DW_INDEX_TYPE];
				break;
			case "DW_TAG_structure_type":
				name = "structure";
				typeName = objGroups[DW_INDEX_NAME];
				typeSizeOneElement = objGroups[DW_INDEX_SIZE];
				address = objGroups[DW_INDEX_ADDRESS];
				currentAddress = null;
				break;
			case "DW_TAG_union_type":
				name = "union";
				typeName = objGroups[DW_INDEX_NAME];
				typeSizeOneElement = objGroups[DW_INDEX_SIZE];
				address = objGroups[DW_INDEX_ADDRESS];
				currentAddress = null;
				break;
			case "DW_TAG_array_type":
				nbElements = matchNbElements(objGroups[0]);
				currentAddress = objGroups[DW_INDEX_TYPE];
				break;
			case "DW_TAG_base_type":
				if (typeName == null) {
					typeName = objGroups[DW_INDEX_NAME];
				}
				typeSizeOneElement = objGroups[DW_INDEX_SIZE];
				currentAddress = null;
				break;
			default:
				throw new IOException("Objdump (Meta EC Tree Generator): DW_TAG named \"" + objGroups[DW_INDEX_TAG_TYPE] + " \" is inknown");
			}
		}

		// Only the address, name, type, count and size slots are filled, and the address is set
		// only for structures and unions.
		String[] result = new String[DW_NB_INDEX];
		result[DW_INDEX_ADDRESS] = address;
		result[DW_INDEX_NAME] = name;
		result[DW_INDEX_TYPE] = typeName;
		result[DW_INDEX_NB_ELEMENTS] = nbElements;
		result[DW_INDEX_SIZE] = typeSizeOneElement;

		return result;
	}

	@Override
	public void close() throws IOException {
		objdumpString = null;
	}

}
