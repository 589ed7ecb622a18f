/*
 * Turns raw runtime data of a state machine model into named, readable structures for an output
 * builder. At construction a generator fills a tree that describes the layout of the stored
 * configuration. Parent links are then set, and the target byte order and a symbol matcher go into
 * static state shared by all tree items. Translating a configuration hands this tree and the
 * configuration to the builder, which reads the bytes of each leaf. Translating fired transitions
 * maps numeric ids to active object, state and transition names through the symbol matcher, then
 * hands the list to the builder.
 */
package emi.analysis.server.translator;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransition;
import emi.analysis.model.EMIFireableTransitionComposite;
import emi.analysis.model.EMIModel;
import emi.analysis.server.log.Log;
import emi.serializer.symbols.SymbolMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Translator {

	public final static String DEFAULT_DWARF_TOOL = "pahole";

	public static class MetaECTreeItem {
		private String type;
		private String name;
		private int nbElements;
		/**
		 * Offset is the index in the configuration data where the bytes of a leaf start, and size
		 * is the byte width that decides how computeValue reads them.
		 */
		private int offset;
		private int size;

		private final List<MetaECTreeItem> children = new ArrayList<MetaECTreeItem>();
		private MetaECTreeItem parent;
		/**
		 * These are static and so shared by every item: the most recently constructed Translator
		 * sets them, and computeValue reads them, so a Translator must be built first.
		 */
		private static EndiannessDetection.Endianness endianness;

		private static SymbolMatcher symbolMatcher;


		public MetaECTreeItem(String type, String name, int nbElements, int offset, int size, List<MetaECTreeItem> children) {
			this.type = type;
			this.name = name;
			this.nbElements = nbElements;
			this.offset = offset;
			this.size = size;
			if (children != null) {
				this.children.addAll(children);
			}
		}
		public String getType() {
			return type;
		}
		public String getName() {
			return name;
		}
		public int getNbElements() {
			return nbElements;
		}
		/**
		 * Set the number of elements.
		 * 
		 * @param nbElements
		 */
		public void setNbElements(int nbElements) {
			this.nbElements = nbElements;
		}

		public int getOffset() {
			return offset;
		}
		public int getSize() {
			return size;
		}
		/**
		 * Set the size of the MetaECTreeItem.
		 * 
		 * @param size
		 */
		public void setSize(int size) {
			this.size = size;
		}
		public List<MetaECTreeItem> getChildren() {
			return children;
		}
		/**
		 * The children list is created at construction and never replaced, so a leaf is an item
		 * with no children.
		 */
		public boolean isLeaf() {
			return children == null || children.size() == 0;
		}
		@Override
		public String toString() {
			return type + " " + name + " (nb: " + nbElements + ", offset: " + offset + " size: " + size + " children: " + children.size() + ")";
		}
		/**
		 * The prefix holds one segment per ancestor level, a connector where that ancestor still
		 * has later siblings and blanks otherwise, then a branch mark that differs for the last
		 * child. The root is called at level 0 with last false, since cParent[level - 1] would be
		 * index -1 there.
		 */
		public void display(int level, Boolean last, boolean[] connectParent) {
			StringBuffer indent = new StringBuffer();
			if (level > 0) {
				for (int i = 0; i < level -1; i++) {
					indent.append(connectParent[i]?" \u2502 ":"   ");
				}
				indent.append(last?" \u2514\u2500 ":" \u251c\u2500 ");
			}
			Log.d("[MetaECTree] " + indent.toString() + toString());
			// cParent copies the ancestor flags, and entry level - 1 is cleared when this item is
			// the last child, so no connector runs down its column below it.
			boolean[] cParent = new boolean[level+1];
			for (int i = 0; i < connectParent.length; i++) {
				cParent[i] = connectParent[i];
			}
			cParent[cParent.length - 1] = true;
			if (last) {
				cParent[level -1] = false;
			}
			int index = 0;
			for (MetaECTreeItem child : children) {
				index++;
				child.display(level+1, index == children.size(), cParent);
			}
		}

		/**
		 * Must run after the tree is fully built, since computeValue needs parent links to
		 * recognize store states and event fields.
		 */
		public void computeParent(MetaECTreeItem parent) {
			this.parent = parent;
			for (MetaECTreeItem child : children) {
				child.computeParent(this);
			}
		}


		public String computeValue(EMIConfiguration configuration) {
			String value = null;

			// Size picks the reading: 0 gives an empty string, 1 gives one element at offset, and
			// 4 gives a four-byte int that is byte-reversed for a little-endian target, so bytes
			// read as 0x01000000 become 1; any other size gives an error marker.
			switch (size) {
			case 0:
				value = "";
				break;
			case 1:
				value = Integer.toString(configuration.getData().get(offset)); // char
				break;
			case 4:
				int intValue = configuration.getData().getInt(offset);
				if (endianness == EndiannessDetection.Endianness.LITTLE_ENDIAN) {
					intValue = Integer.reverseBytes(intValue);
				}
				value = Integer.toString(intValue);
				break;
			default:
				value = "***error***";
				break;
			}

			// Raw numbers become names for a cs field under a type ending in _store, and for
			// signal event and port ids under an item whose name starts with eventOccurred; -1 for
			// either id maps to fixed placeholder text.
			if ("cs".equals(name) && parent != null && parent.getType().endsWith("_store")) {
				value = resolveCSName(parent.getName(), Integer.parseInt(value));
			}
			if ("signalEventId".equals(name) && parent != null && parent.getName().startsWith("eventOccurred")) {
				value = resolveSEName(Integer.parseInt(value));
			}
			if ("portId".equals(name) && parent != null && parent.getName().startsWith("eventOccurred")) {
				value = resolvePortName(Integer.parseInt(value));
			}

			return value;
		}



		private static String resolveCSName(String activeObject, int intValue) {
			return symbolMatcher.searchStateName(activeObject, intValue);
		}
		private static String resolveSEName(int intValue) {
			if (intValue == -1) {
				return "(empty)";
			} else {
				return symbolMatcher.searchSignalEventName(intValue);
			}
		}
		private static String resolvePortName(int intValue) {
			if (intValue == -1) {
				return "(no port)";
			} else {
				return symbolMatcher.searchPortName(intValue);
			}
		}

	}

	/**
	 * Holds one fired transition path: vertices lists the start state and then the target of each
	 * step, so when translate builds it there is one more vertex than transitions, or both lists
	 * are empty.
	 */
	public static class MetaEFT {
		private String activeObject;
		private List<String> transitions;
		private List<String> vertices;
		private String source;
		private String target;
		private TransitionIdKind transitionIdKind;

		public MetaEFT(String activeObject, List<String> transitions, List<String> vertices, TransitionIdKind transitionIdKind) {
			this.activeObject = activeObject;
			this.transitions = transitions;
			this.vertices = vertices;
			// Source and target are the first and last vertices, and both are null when there are
			// none.
			if (this.vertices.size() > 0) {
				this.source = this.vertices.get(0);
				this.target = this.vertices.get(this.vertices.size() - 1);
			} else {
				this.source = null;
				this.target = null;
			}
			this.transitionIdKind = transitionIdKind;
		}
		public String getActiveObject() {
			return activeObject;
		}
		public List<String> getTransitions() {
			return transitions;
		}
		public List<String> getVertices() {
			return vertices;
		}
		public String getSource() {
			return source;
		}
		public String getTarget() {
			return target;
		}
		public TransitionIdKind getTransitionIdKind() {
			return transitionIdKind;
		}
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder(activeObject + ": " + source);
			// Relies on vertices having one more entry than transitions: step i leads to vertex i
			// + 1, and a null transition name is printed without brackets.
			for (int i = 0; i < transitions.size(); i++) {
				String name = transitions.get(i);
				builder.append(" -");
				if (name != null) {
					builder.append("[" + transitions.get(i) + "]");
				}
				builder.append("-> " + vertices.get(i+1));
			}
			return builder.toString();
		}
	}

	public interface IMetaECTreeGenerator {
		void generateMetaECTree(MetaECTreeItem metaECTreeRoot) throws IOException;
		void close() throws IOException;
	}

	public interface ITranslationBuilder {
		String translate(EMIConfiguration configuration, MetaECTreeItem treeRoot);
		String translate(List<Translator.MetaEFT> transitions);
	}


	private boolean log;
	private MetaECTreeItem metaECTreeRoot;

	private IMetaECTreeGenerator metaECTreeGenerator;
	private ITranslationBuilder translationBuilder;
	private SymbolMatcher symbolMatcher;

	public boolean hasLog() {
		return log;
	}

	/**
	 * the constructor is package protected to be called by the TranslatorFactory
	 */
	Translator(String searchDir, String emiModel, IMetaECTreeGenerator metaECTreeGenerator, ITranslationBuilder translationBuilder, boolean log) throws IOException {
		this.log = log;
		this.metaECTreeGenerator = metaECTreeGenerator;
		this.translationBuilder = translationBuilder;

		this.symbolMatcher = new SymbolMatcher(emiModel, EMIModel.deduceModelName(emiModel));

		metaECTreeRoot = new MetaECTreeItem("Store", "store", 1, 0, 0, null);
		// The generator is closed right after it fills the tree, and parents are linked only once
		// all children exist.
		this.metaECTreeGenerator.generateMetaECTree(metaECTreeRoot);
		this.metaECTreeGenerator.close();
		metaECTreeRoot.computeParent(null);

		// Writes static fields of MetaECTreeItem, replacing the values set by any earlier
		// Translator.
		MetaECTreeItem.endianness = EndiannessDetection.detectEndianness(searchDir);
		MetaECTreeItem.symbolMatcher = symbolMatcher;
	}

	public MetaECTreeItem getMetaECTreeRoot() {
		return metaECTreeRoot;
	}

	public SymbolMatcher getSymbolMatcher() {
		return symbolMatcher;
	}

	public String translate(EMIConfiguration configuration) throws TranslatorException {
		return translationBuilder.translate(configuration, metaECTreeRoot);
	}

	public String translate(EMIFireableTransitionComposite transition) throws TranslatorException {
		List<MetaEFT> listEFT = new ArrayList<Translator.MetaEFT>();
		for (EMIFireableTransition fireableTransition : transition.getTransitions()) {
			listEFT.add(translate(fireableTransition));
		}
		return translationBuilder.translate(listEFT);
	}

	/**
	 * No-transition and initial ids give an empty path with no active object. Otherwise the path
	 * starts at the current state of the active object. For a non-negative id, each transition
	 * content entry is resolved from the current state and then moves to its target, stopping at
	 * the first -1. For example, content {3, 5, -1, 7} follows 3 then 5, which gives three
	 * vertices and two transitions, and 7 is never read. Negative ids such as implicit ones keep
	 * only the start vertex.
	 */
	private MetaEFT translate(EMIFireableTransition transition) throws TranslatorException {
		int transitionId = transition.getTransitionId();
		TransitionIdKind transitionIdKind = TransitionIdKind.getTransitionIdKindByValue(transitionId);
		if (transitionId == TransitionIdKind.NO_TRANSITION_ID.getValue() || transitionId == TransitionIdKind.INITIAL_TRANSITION_ID.getValue()) {
			return new MetaEFT(null, new ArrayList<String>(), new ArrayList<String>(), transitionIdKind);
		} else {
			String ao = symbolMatcher.searchActiveObject(transition.getActiveObjectId());
			int stateId = transition.getActiveObjectCS();
			List<String> verticesNames = new ArrayList<String>();
			List<String> transitionsNames = new ArrayList<String>();
			verticesNames.add(symbolMatcher.searchStateName(ao, stateId));
			if (transitionId >= 0) {
				int transitionContent = 0;
				for (int transitionIndex=0, e=transition.getTransitionContent().length; transitionIndex<e && transitionContent != TransitionIdKind.NO_TRANSITION_ID.getValue(); transitionIndex++) {
					transitionContent = transition.getTransitionContent()[transitionIndex];
					if (transitionContent != TransitionIdKind.NO_TRANSITION_ID.getValue()) {
						SymbolMatcher.TransitionInfo trInfo = symbolMatcher.searchTransitionInfo(ao, stateId, transitionContent);
						verticesNames.add(trInfo.getTargetName());
						transitionsNames.add(trInfo.getName());
						stateId = trInfo.getTargetId();
					}
				}
			}
			return new MetaEFT(ao, transitionsNames, verticesNames, transitionIdKind);
		}
	}


	public void displayMetaECTree() {
		// Reads the static endianness, which the constructor sets.
		Log.d("Target endianness: " + MetaECTreeItem.endianness.getValue());
		if (metaECTreeRoot != null) {
			metaECTreeRoot.display(0, false, new boolean[0]);
		} else {
			Log.d("[MetaECTree] The meta EMI configuration tree is null (bug)");
		}
	}

	/**
	 * For example, itemName "buf" and index 2 give "buf[2]".
	 */
	public static String createArrayItemName(String itemName, int index) {
		return itemName + "[" + index + "]";
	}

	/**
	 * Matches by prefix or by a _t suffix, so "int32_t" and "unsigned char" both count while
	 * "struct x" does not.
	 */
	public static boolean isPrimitiveType (String typeName) {
		return typeName != null && (
				typeName.startsWith("int") ||
				typeName.startsWith("unsigned int") ||
				typeName.startsWith("char") ||
				typeName.startsWith("unsigned char") ||
				typeName.startsWith("bool") ||
				typeName.endsWith("_t")
				);
	}

	public static boolean isUnion(String typeName) {
		return typeName != null && typeName.startsWith("union");
	}
	public static boolean isUMLType(String typeName) {
		return typeName != null && typeName.startsWith("UML_");
	}

}
