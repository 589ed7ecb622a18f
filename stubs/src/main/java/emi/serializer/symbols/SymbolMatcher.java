/*
 * Stand-in for the serializer library's symbol matcher (see the class comment).
 */
package emi.serializer.symbols;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.SignalEvent;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Stand-in for the serializer library's symbol matcher: reads the model's uml/<name>.uml and
 * turns the numbers of the interpreter into names. An element's number is its position, from 0,
 * among the elements of its kind in the model file: active objects are the attributes of the
 * class named as the model, states and transitions those of their state machine's first region
 * (pseudostates counted), signal events and ports those of the whole model.
 */
public class SymbolMatcher {

	public static class TransitionInfo {
		private final String name;
		private final String targetName;
		private final int targetId;

		public TransitionInfo(String name, String targetName, int targetId) {
			this.name = name;
			this.targetName = targetName;
			this.targetId = targetId;
		}

		public String getName() {
			return name;
		}

		public String getTargetName() {
			return targetName;
		}

		public int getTargetId() {
			return targetId;
		}
	}

	private final List<EObject> elements = new ArrayList<EObject>();
	private final List<Property> activeObjects = new ArrayList<Property>();

	public SymbolMatcher(String emiModel, String modelName) throws IOException {
		File umlFile = new File(emiModel + "/uml/" + modelName + ".uml");
		if (!umlFile.isFile()) {
			throw new IOException("Symbol matcher: " + umlFile + " does not exist");
		}
		EPackage.Registry.INSTANCE.put(UMLPackage.eNS_URI, UMLPackage.eINSTANCE);
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put(UMLResource.FILE_EXTENSION, UMLResource.Factory.INSTANCE);
		Resource resource;
		try {
			resource = new ResourceSetImpl().getResource(URI.createFileURI(umlFile.getAbsolutePath()), true);
		} catch (RuntimeException e) {
			throw new IOException("Symbol matcher: " + umlFile + " cannot be read (" + e.getMessage() + ")");
		}
		for (TreeIterator<EObject> it = resource.getAllContents(); it.hasNext();) {
			elements.add(it.next());
		}
		org.eclipse.uml2.uml.Class system = search(org.eclipse.uml2.uml.Class.class, modelName);
		if (system == null) {
			throw new IOException("Symbol matcher: " + umlFile + " has no class " + modelName);
		}
		activeObjects.addAll(system.getOwnedAttributes());
	}

	/**
	 * Finds the first model element of the given type and name, null if none.
	 */
	public <T> T search(Class<T> type, String name) {
		for (EObject element : elements) {
			if (type.isInstance(element) && name.equals(((NamedElement) element).getName())) {
				return type.cast(element);
			}
		}
		return null;
	}

	public String searchActiveObject(int id) {
		return id >= 0 && id < activeObjects.size() ? activeObjects.get(id).getName() : unknown("active object", id);
	}

	public String searchStateName(String activeObject, int id) {
		Region region = searchRegion(activeObject);
		return region != null && id >= 0 && id < region.getSubvertices().size()
				? region.getSubvertices().get(id).getName() : unknown("state", id);
	}

	public TransitionInfo searchTransitionInfo(String activeObject, int stateId, int transitionId) {
		Region region = searchRegion(activeObject);
		if (region == null || transitionId < 0 || transitionId >= region.getTransitions().size()) {
			return new TransitionInfo(unknown("transition", transitionId), unknown("state", -1), -1);
		}
		Transition transition = region.getTransitions().get(transitionId);
		return new TransitionInfo(transition.getName(), transition.getTarget().getName(),
				region.getSubvertices().indexOf(transition.getTarget()));
	}

	public String searchSignalEventName(int id) {
		return searchNth(SignalEvent.class, id, "signal event");
	}

	public String searchPortName(int id) {
		return searchNth(Port.class, id, "port");
	}

	private String searchNth(Class<? extends NamedElement> type, int id, String kind) {
		int index = 0;
		for (EObject element : elements) {
			if (type.isInstance(element) && index++ == id) {
				return ((NamedElement) element).getName();
			}
		}
		return unknown(kind, id);
	}

	private Region searchRegion(String activeObject) {
		for (Property part : activeObjects) {
			if (part.getName().equals(activeObject) && part.getType() instanceof org.eclipse.uml2.uml.Class) {
				org.eclipse.uml2.uml.Class type = (org.eclipse.uml2.uml.Class) part.getType();
				if (type.getClassifierBehavior() instanceof StateMachine) {
					return ((StateMachine) type.getClassifierBehavior()).getRegions().get(0);
				}
			}
		}
		return null;
	}

	private static String unknown(String kind, int id) {
		return "(unknown " + kind + " " + id + ")";
	}
}
