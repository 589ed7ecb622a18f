/*
 * Builds the children of a meta EC tree by matching regular expressions against the text of a
 * dwarfdump listing, loaded whole from interpreter.dwarfdump in the search directory.
 * generateMetaECTree looks up the root's structure by type name, matchMembers turns each member
 * DIE into an item, searchType walks the member's type chain, and nested structures and array
 * elements are expanded recursively. Lookups return String arrays indexed by the DW_INDEX
 * constants and search the single dwarfdumpString, so they only work between the constructor and
 * close.
 */
package emi.analysis.server.translator;

import emi.analysis.server.translator.Translator.IMetaECTreeGenerator;
import emi.analysis.server.translator.Translator.MetaECTreeItem;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates a MetaECTree thanks to special 'dwarfdump' information.
 * 
 * DWARF (Debugging With Attribute Record Format) is a debugging file format
 * used by many compilers and debuggers to support source level debugging.
 * 
 * The 'dwarfdump' output of the interpreter is read from the
 * 'interpreter.dwarfdump' file of the search directory. From it, the MetaECTree
 * is determined automatically with no other information than the name and the
 * type of the root EC object.
 */
public class MetaECTreeGeneratorDwarfdump implements IMetaECTreeGenerator {
    
    private static final String DWARFDUMP_FILE = "interpreter.dwarfdump";

    /**
     * Slots of the arrays returned by matchObjectByName, matchObjectByAddress and searchType; the
     * two matchObject methods put the matched object text in slot 0, and sizes, counts and
     * addresses are kept as hex digits without the 0x prefix.
     */
    private static final int DW_INDEX_ADDRESS = 1;
    private static final int DW_INDEX_TAG_TYPE = 2;
    private static final int DW_INDEX_NAME = 3;
    private static final int DW_INDEX_SIZE = 4;
    private static final int DW_INDEX_TYPE = 5;
    private static final int DW_INDEX_NB_ELEMENTS = 6;
    private static final int DW_INDEX_LEVEL = 7;
    /**
     * Array length; any slot a method does not set stays null, such as DW_INDEX_NB_ELEMENTS in the
     * matchObject results.
     */
    private static final int DW_NB_INDEX = 8;
    private static final int RADIX_HEXA = 16;

    private File dwarfdumpFile;
    /**
     * Whole dump text searched by every object lookup; null after close.
     */
    private String dwarfdumpString;

    /**
     * Throws IOException when the file is missing, is not a regular file, is empty, or has no
     * structure DIE named Store.
     */
    public MetaECTreeGeneratorDwarfdump(String searchDir) throws IOException{
        String dwarfdumpFileName = searchDir + "/" + DWARFDUMP_FILE;
        dwarfdumpFile = new File(dwarfdumpFileName);
        if (dwarfdumpFile.exists() && dwarfdumpFile.isFile()){
            collectDwarfdumpInformations();
            if (matchObjectByName("Store", "DW_TAG_structure_type")[0] == null){
                throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFileName + " is not a valid dwarfdump file");
            }
        }
        else{
            throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFileName + " is not a valid file");
        }
    }

    /**
     * Reads the whole file into one array sized by the file length cast to int, decoding with the
     * platform default charset; the stream is closed in finally even when the read fails.
     */
    private void collectDwarfdumpInformations() throws IOException{
        DataInputStream dataInput = new DataInputStream(new BufferedInputStream(new FileInputStream(dwarfdumpFile)));
        byte[] stringBytes = new byte[(int) dwarfdumpFile.length()];
        try {
            dataInput.readFully(stringBytes);
        }
        catch (IOException e) {
            throw new IOException("Dwarfdump (Meta EC Tree Generator): " + e.getMessage());
        }
        finally {
            dataInput.close();
        }
        dwarfdumpString = new String(stringBytes);
        if (dwarfdumpString.length() == 0){
            throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFile.getName() + " is an empty file");
        }
    }

    /**
     * Appends to treeRoot one child per member of the structure named by treeRoot's type, at
     * treeRoot's offset plus each member offset. Scalar members of types other than primitive, UML
     * or union are expanded recursively, and arrays are split into one child per element.
     */
    @Override
    public void generateMetaECTree(MetaECTreeItem treeRoot) throws IOException{
        // A null address makes collectItems look the structure up by name, so the root type must
        // be a structure name present in the dump.
        List<MetaECTreeItem> items = collectItems(treeRoot.getType(), treeRoot.getOffset(), null);
        for (MetaECTreeItem item : items){
            String typeName = item.getType();
            // An element count of 1 marks a scalar; anything else, including 0, goes through array
            // expansion.
            if (item.getNbElements() == 1){
                if (!Translator.isPrimitiveType(typeName) && !Translator.isUMLType(typeName) && !Translator.isUnion(typeName)){
                    generateMetaECTree(item);
                }
            }
            else{
                generateMetaECTreeFromItemArray(item);
            }
            treeRoot.getChildren().add(item);
        }
    }
    
    /**
     * Splits an array item into single-element children of the same type; with 0 elements the loop
     * adds nothing, and Math.max only keeps the division from failing.
     */
    private void generateMetaECTreeFromItemArray(MetaECTreeItem itemArray) throws IOException{
        List<MetaECTreeItem> children = new ArrayList<>();
        // Example: size 12 with 3 elements gives 4-byte elements at offset, offset + 4 and offset
        // + 8.
        int sizeElement = itemArray.getSize()/Math.max(1, itemArray.getNbElements());
        int offset = itemArray.getOffset();
        for (int i = 0; i < itemArray.getNbElements(); i++){
            // Each child is named by Translator.createArrayItemName from the array name and index.
            MetaECTreeItem item = new MetaECTreeItem (itemArray.getType(), Translator.createArrayItemName(itemArray.getName(), i), 1, offset + i * sizeElement, sizeElement, null);
            children.add(item);
            if (!Translator.isPrimitiveType(itemArray.getType()) && !Translator.isUMLType(itemArray.getType()) && !Translator.isUnion(itemArray.getType())){
                generateMetaECTree(item);
            }
        }
        itemArray.getChildren().addAll(children);
    }

    /**
     * Finds a structure by DIE address when one is given, otherwise by name among structure DIEs,
     * and returns its members with offsets shifted by globalOffset.
     */
    private List<MetaECTreeItem> collectItems(String nodeTypeName, int globalOffset, String nodeTypeAddress) throws IOException{
        List<MetaECTreeItem> result = new ArrayList<>();
        String dwarfdumpItemString;
        String[] groups;
        int itemSize;
        int level = 1;

        // Collect informations about the struct
        if (nodeTypeAddress != null){
            groups = matchObjectByAddress(nodeTypeAddress);
        }
        else{
            groups = matchObjectByName(nodeTypeName, "DW_TAG_structure_type");
        }
        dwarfdumpItemString = groups[0];
        if (groups[DW_INDEX_LEVEL] != null){
            level = Integer.parseInt(groups[DW_INDEX_LEVEL]);
        }
        // The byte size is read as hex; a DIE without DW_AT_byte_size yields null and parseInt
        // throws NumberFormatException.
        itemSize = Integer.parseInt(matchIntegerAttribute("DW_AT_byte_size", true, false, dwarfdumpItemString), RADIX_HEXA);

        // Members sit exactly one level below their structure: for a structure at < 1> only < 2>
        // members are taken, not those of deeper nested DIEs.
        List<MetaECTreeItem> items = matchMembers(dwarfdumpItemString, globalOffset, itemSize, level + 1);
        result.addAll(items);

        return result;
    }

    private List<MetaECTreeItem> matchMembers(String dwarfdumpStructString, int globalOffset, int structSize, int level) throws IOException{
        List<MetaECTreeItem> result = new ArrayList<>();

        // DOTALL lets each match run from a member header line to just before the next <n>< header
        // or the end of the text, so it holds only that member's attributes.
        Matcher matcher = Pattern.compile("<\\s*" + level + "><0x\\p{XDigit}+>\\s*DW_TAG_member\n(.*?)(?=(<\\s*\\d+><)|$)", 
                                           Pattern.DOTALL).matcher(dwarfdumpStructString);
        while(matcher.find()){
            String member = matcher.group(0);
            MetaECTreeItem item;
            String name = matchStringAttribute("DW_AT_name", member);
            String type = matchIntegerAttribute("DW_AT_type", true,  true, member);
            // The member offset is decimal; when absent, the member starts at relative offset 0.
            String sOffset = matchIntegerAttribute("DW_AT_data_member_location", false, false, member);
            int relativeOffset = 0;
            if (sOffset != null){
                relativeOffset = Integer.parseInt(sOffset);
            }
            int offset = globalOffset + relativeOffset;

            // The NAME slot of searchType's result holds the kind "structure" or "union", or null
            // for a base type, not a type name.
            String[] typeGroups = searchType(type);
            String address = typeGroups[DW_INDEX_ADDRESS];
            String typeName = typeGroups[DW_INDEX_TYPE];
            int nbElements = computeNbElements(typeGroups[DW_INDEX_NB_ELEMENTS]);
            // Element size and count are both hex: an element size "4" with count "a" gives 4 * 10
            // = 40 bytes.
            int sizeOneElement = Integer.parseInt(typeGroups[DW_INDEX_SIZE], 16);
            int size = sizeOneElement * nbElements;
            List<MetaECTreeItem> children = null;
            // An unnamed member takes the kind word, so an unnamed union member is named "union".
            if (name == null){
                name = typeGroups[DW_INDEX_NAME];
            }
            // A structure or union with no name of its own also takes the kind word as its type
            // name.
            if (typeName == null){
                typeName = typeGroups[DW_INDEX_NAME];
            }
            // An unnamed union gets its children here, all collected from the union DIE at this
            // member's offset, with arrays split and other non-primitive, non-UML, non-union types
            // expanded.
            if ("union".equals(typeName)){
                children = new ArrayList<>();
                children.addAll(collectItems(null, offset, address));
                for (MetaECTreeItem child : children){
                    if (child.getNbElements() != 1){
                        generateMetaECTreeFromItemArray(child);
                    }
                    else if (!Translator.isPrimitiveType(child.getType()) && !Translator.isUMLType(child.getType()) && !Translator.isUnion(child.getType())){
                        generateMetaECTree(child);
                    }
                }
            }
            // children remains null unless the member is an unnamed union.
            item = new MetaECTreeItem (typeName, name, nbElements, offset, size, children);
            result.add(item);
        }

        return result;
    }

    /**
     * Parses a hex element count; null means a single element.
     */
    private int computeNbElements(String arraySize){
        if (arraySize != null){
            return Integer.parseInt(arraySize, 16);
        }
        else{
            return 1;
        }
    }

    /**
     * Returns the first DIE with tag tagType whose first attribute is DW_AT_name equal to name, or
     * throws; name goes into the pattern unescaped, so it is read as a regular expression.
     */
    private String[] matchObjectByName(String name, String tagType) throws IOException{
        String beginPattern = "^\\s+";
        Matcher matcher = null;
        // to search the name from the first object corresponding to the DW_TAG and the name...
        matcher = Pattern.compile(new StringBuilder().append("^<\\s*(\\d+)><0x\\p{XDigit}+>\\s*")
                                                     .append(tagType).append("\n(")
                                                     .append(beginPattern).append("DW_AT_name\\s*").append(name).append("\n(?:")
                                                     .append(beginPattern).append(".*?\n)*)(?=^<\\s*(\\d+)><)").toString(),
                                                     Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpString);
        // The first pass captures the DIE's level and only its own attribute lines, which end
        // before the next line starting with <.
        if (!matcher.find()){
            throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFile.getName() + " does not provide the needed object \"" + name + "\" of type " + tagType); 
        }
        String level = matcher.group(1);
        String dwarfdumpAttributesString = matcher.group(2);
        // to reduce object if there are several object at the same level containg the name
        matcher = Pattern.compile(new StringBuilder().append("^<\\s*").append(level).append("><0x(\\p{XDigit}+)>\\s*")
                                                     .append(tagType).append("\n(")
                                                     .append(beginPattern).append("DW_AT_name\\s*").append(name).append("\n(?:")
                                                     .append(beginPattern).append("[^<]*?\n)*).*?(?=<\\s*").append(level).append(">)").toString(),
                                                     Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpString);
        // The second pass takes a DIE of the same level and stretches it, nested DIEs included, up
        // to the next marker of that level; group 1 captures its address.
        if (!matcher.find()){
            throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFile.getName() + " does not provide the needed object \"" + name + "\" of type " + tagType);
        }
        String dwarfdumpObjectString = matcher.group(0);
        String[] groups = new String[DW_NB_INDEX];
        groups[0] = dwarfdumpObjectString;
        groups[DW_INDEX_ADDRESS] = matcher.group(1);
        groups[DW_INDEX_TAG_TYPE] = tagType;
        groups[DW_INDEX_NAME] = name;
        // Size and type come from the first pass's attribute text, so attributes of nested DIEs
        // are never taken for the object's own.
        groups[DW_INDEX_SIZE] = matchIntegerAttribute("DW_AT_byte_size", true, false, dwarfdumpAttributesString);
        groups[DW_INDEX_TYPE] = matchIntegerAttribute("DW_AT_type", true,  true, dwarfdumpAttributesString);
        groups[DW_INDEX_LEVEL] = level;
        return groups;
    }

    /**
     * Same two-pass lookup keyed by address instead of name; the hex digits must be written
     * exactly as in the DIE header, and the tag is read from that header.
     */
    private String[] matchObjectByAddress(String address) throws IOException{
        Matcher matcher = Pattern.compile("^<\\s*(\\d+)><0x" + address + ">\\s*\\w*\n(.*?)(?=^<)", Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpString);
        if (!matcher.find()){
            throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFile.getName() + " does not provide the needed object at address " + address);
        }
        String level = matcher.group(1);
        String dwarfdumpAttributesString = matcher.group(2);
        // Reaching to the next header of the same level keeps an array DIE's subrange children in
        // the object text that matchNbElements searches.
        matcher = Pattern.compile("^<\\s*" + level + "><0x" + address + ">\\s*(\\w*)\n.*?(?=<\\s*" + level + ">)", Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpString);
        if (!matcher.find()){
            throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFile.getName() + " does not provide the needed object at address " + address);
        }
        String dwarfdumpObjectString = matcher.group(0);
        String[] groups = new String[DW_NB_INDEX];
        groups[0] = dwarfdumpObjectString;
        groups[DW_INDEX_ADDRESS] = address;
        groups[DW_INDEX_TAG_TYPE] = matcher.group(1);
        groups[DW_INDEX_NAME] = matchStringAttribute("DW_AT_name", dwarfdumpAttributesString);
        groups[DW_INDEX_SIZE] = matchIntegerAttribute("DW_AT_byte_size", true, false, dwarfdumpAttributesString);
        groups[DW_INDEX_TYPE] = matchIntegerAttribute("DW_AT_type", true,  true, dwarfdumpAttributesString);
        groups[DW_INDEX_LEVEL] = level;
        return groups;
    }

    /**
     * Returns the digits after fieldName, or null if absent. Example: bracketed hex "DW_AT_type
     * <0x0000004f>" gives "0000004f"; the plain hex form expects 0x right after the spacing, the
     * decimal form digits.
     */
    private String matchIntegerAttribute(String fieldName, boolean isHexa, boolean withBrackets, String dwarfdumpObjectString){
        String result = null;
        String pattern;
        if (isHexa){
            if (withBrackets){
                pattern = fieldName + "\\s*<0x(\\p{XDigit}+)>\\s*";
            }
            else{
                pattern = fieldName + "\\s*0x(\\p{XDigit}+)\\s*";
            }
        }
        else{
            pattern = fieldName + "\\s*(\\d+)\\s*";
        }
        Matcher matcher = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpObjectString);
        if (matcher.find()){
            result = matcher.group(1);
        }
        return result;
    }

    /**
     * Returns the word after fieldName only when it runs to the end of the line; a value with
     * spaces or punctuation gives null.
     */
    private String matchStringAttribute(String fieldName, String dwarfdumpObjectString){
        String pattern = fieldName + "\\s*(\\w*)\n";
        Matcher matcher = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpObjectString);
        String result = null;
        if (matcher.find()){
            result = matcher.group(1);
        }
        return result;
    }

    /**
     * Returns an array's element count as hex digits, searching the array DIE with its children.
     * Example: DW_AT_upper_bound 0x00000009 gives 9 + 1 = 10, returned as "a".
     */
    private String matchNbElements(String dwarfdumpObjectString) throws IOException{
        String nbElements = null;
        String upperBound = matchIntegerAttribute("DW_AT_upper_bound", true, false, dwarfdumpObjectString);
        // dwarfdump writes a bound held in the DIE itself in decimal
        String decimalUpperBound = matchIntegerAttribute("DW_AT_upper_bound", false, false, dwarfdumpObjectString);
        String count = matchIntegerAttribute("DW_AT_count", true, false, dwarfdumpObjectString);
        // Hex is tried first because the decimal pattern also matches a hex bound, capturing only
        // its leading 0.
        if (upperBound != null){
            nbElements = Integer.toHexString(Integer.parseInt(upperBound, 16) + 1);
        }
        else if (decimalUpperBound != null){
            nbElements = Integer.toHexString(Integer.parseInt(decimalUpperBound) + 1);
        }
        else if (count != null){
            // A count is matched only in hex form and returned as is, for a caller that parses
            // with radix 16.
            nbElements = count;
        }
        else{
            throw new IOException("Dwarfdump (Meta EC Tree Generator): size of array at address cannot be found");
        }
        return nbElements;
    }

    /**
     * Follows typedefs and arrays from typeAddress until a structure, union or base type,
     * returning address, kind, type name, element count and element size; any other tag, such as
     * DW_TAG_pointer_type, throws.
     */
    private String []  searchType(String typeAddress) throws IOException{
        String name;
        String address;
        String currentAddress = typeAddress;
        String typeName = null;
        // Stays "1" unless an array DIE is met along the way.
        String nbElements = "1";
        String typeSizeOneElement = null;
        name = null;
        address = null;
        String[] objGroups;

        while(currentAddress != null){
            objGroups = matchObjectByAddress(currentAddress);
            switch(objGroups[DW_INDEX_TAG_TYPE]){
                // The outermost typedef name is kept: a typedef uint8 over unsigned char yields
                // type name uint8.
                case "DW_TAG_typedef":
                    if (typeName == null){
                        typeName = objGroups[DW_INDEX_NAME];
                    }
                    currentAddress = objGroups[DW_INDEX_TYPE];
                    break;
                // A structure always replaces the type name, even a typedef's; an unnamed one
                // leaves null, which matchMembers replaces with "structure". Its address lets
                // callers read its members.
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
                // The walk continues to the element type, whose byte size is the size of one
                // element.
                case "DW_TAG_array_type":
                    nbElements = matchNbElements(objGroups[0]);
                    currentAddress = objGroups[DW_INDEX_TYPE];
                    break;
                // A base type leaves the address null, so matchMembers never reads members for it.
                case "DW_TAG_base_type":
                    if (typeName == null){
                        typeName = objGroups[DW_INDEX_NAME];
                    }
                    typeSizeOneElement = objGroups[DW_INDEX_SIZE];
                    currentAddress = null;
                    break;
                default:
                    throw new IOException("Dwarfdump (Meta EC Tree Generator): DW_TAG named \"" + objGroups[DW_INDEX_TAG_TYPE] + " \" is inknown");
            }
        }

        String[] groups = new String[DW_NB_INDEX];
        groups[DW_INDEX_ADDRESS] = address;
        groups[DW_INDEX_NAME] = name;
        groups[DW_INDEX_TYPE] = typeName;
        groups[DW_INDEX_NB_ELEMENTS] = nbElements;
        groups[DW_INDEX_SIZE] = typeSizeOneElement;
        return groups;
    }

    /**
     * Drops the dump text; no lookup may follow.
     */
    @Override
    public void close() throws IOException{
        dwarfdumpString = null;
    }
}
