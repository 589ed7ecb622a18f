/*
 * Maintains a UML instance model of a running system's configuration, filled in by visitor calls
 * and written out as XMI. start links a synthetic ActiveObject class to its current-state and
 * event-pool properties. visitObject then selects or creates a named instance, and the following
 * visitCurrentState, visitEventPoolEvent and visitSlot calls fill slots on that current instance.
 * Instances are kept by name across configurations, so later visits update existing literal values
 * in place instead of rebuilding them. restart empties event pools and signal instances between
 * configurations, and finish saves objects, the ActiveObject class and signal instances to
 * configuration.uml.
 */
package plug.language.emi.configuration.emf;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.InstanceValue;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralSpecification;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

public class InstanceSpecificationTranslator implements ConfigurationVisitor {
	private final UMLFactory uml = UMLFactory.eINSTANCE;
	/**
	 * Keyed by instance name so a later configuration reuses the same InstanceSpecification;
	 * objects keeps the same instances in creation order, which is also the order they are saved
	 * in.
	 */
	private final Map<String, InstanceSpecification> objectsByName = new HashMap<String, InstanceSpecification>();
	private final List<InstanceSpecification> objects = new ArrayList<InstanceSpecification>();
	/**
	 * Holds one instance per event-pool entry; restart drops them, since pools are rebuilt for
	 * each configuration.
	 */
	private final List<InstanceSpecification> signalInstances = new ArrayList<InstanceSpecification>();
	/**
	 * Synthetic classifier given to any object that gets a current-state or event-pool slot; the
	 * two properties below become its attributes in start.
	 */
	private final org.eclipse.uml2.uml.Class aoClass = this.uml.createClass();
	private final Property csProperty = this.uml.createProperty();
	private final Property epProperty = this.uml.createProperty();
	private final List<org.eclipse.uml2.uml.Class> additionalClasses = Collections.<org.eclipse.uml2.uml.Class>unmodifiableList(
			CollectionLiterals.<org.eclipse.uml2.uml.Class>newArrayList(this.aoClass));
	private final boolean incremental = true;
	/**
	 * Set by visitObject; every slot-visiting method acts on it, so visitObject must come before
	 * them or they fail on null.
	 */
	private InstanceSpecification currentObject = null;
	
	public void start() {
		this.aoClass.setName("ActiveObject");
		this.aoClass.getOwnedAttributes().add(this.csProperty);
		this.aoClass.getOwnedAttributes().add(this.epProperty);
		this.csProperty.setName("__currentState__");
		this.epProperty.setName("__eventPool__");
	}
	
	/**
	 * Detaches each given instance from its slot features and classifiers, but leaves the slots
	 * and their values attached.
	 */
	public void clearObjects(final List<InstanceSpecification> objects) {
		objects.forEach((InstanceSpecification it) -> {
			it.getSlots().forEach((Slot slot) -> {
				slot.setDefiningFeature(null);
			});
			it.getClassifiers().clear();
		});
	}
	
	/**
	 * Only event-pool slots are emptied; other slots keep their values so the next visit can
	 * update them in place.
	 */
	public void restart() {
		// the event pools are visited anew for each configuration
		this.signalInstances.clear();
		this.objects.forEach((InstanceSpecification it) -> {
			final Slot ep = this.getSlot(it, this.epProperty);
			if (ep != null) {
				ep.getValues().clear();
			}
		});
	}

	/**
	 * For a name already seen, the type argument is ignored and the classifier from the first
	 * visit stays.
	 */
	public void visitObject(final String name, final org.eclipse.uml2.uml.Class type) {
		InstanceSpecification object = this.objectsByName.get(name);
		if (object == null) {
			object = this.uml.createInstanceSpecification();
			this.objectsByName.put(name, object);
			this.objects.add(object);
			object.setName(name);
			object.getClassifiers().add(type);
		}
		this.currentObject = object;
	}

	/**
	 * Returns true only when the ActiveObject class was newly added to the current object.
	 */
	public boolean addActiveObjectIfMissing() {
		boolean result = false;
		if (!this.currentObject.getClassifiers().contains(this.aoClass)) {
			result = this.currentObject.getClassifiers().add(this.aoClass);
		}
		return result;
	}
	
	/**
	 * Matches the defining feature by identity and returns null when the object has no such slot.
	 */
	public Slot getSlot(final InstanceSpecification object,  final Property definingFeature) {
		return IterableExtensions.<Slot>findFirst(object.getSlots(), (Slot it) -> {
			return Boolean.valueOf(it.getDefiningFeature() == definingFeature);
		});
	}
	
	/**
	 * The first visit creates the slot and marks the object as an ActiveObject; later visits
	 * overwrite the first value, which translateValue created as a LiteralString because name is a
	 * String.
	 */
	public void visitCurrentState(final String name) {
		Slot slot = this.getSlot(this.currentObject, this.csProperty);
		if (slot == null) {
			this.addActiveObjectIfMissing();
			slot = this.uml.createSlot();
			this.currentObject.getSlots().add(slot);
			slot.setDefiningFeature(this.csProperty);
		}
		if (slot.getValues().isEmpty()) {
			slot.getValues().add(this.translateValue(name));
		} else {
			((LiteralString) slot.getValues().get(0)).setValue(name);
		}
	}

	/**
	 * Each call appends one signal instance to the pool, with params translated into its own slots
	 * through setValue.
	 */
	public void visitEventPoolEvent(final Signal signal, final Map<Property, Object> params) {
		Slot slot = this.getSlot(this.currentObject, this.epProperty);
		if (slot == null) {
			this.addActiveObjectIfMissing();
			slot = this.uml.createSlot();
			slot.setDefiningFeature(this.epProperty);
			this.currentObject.getSlots().add(slot);
		}
		final InstanceSpecification object = this.uml.createInstanceSpecification();
		this.signalInstances.add(object);
		// The size is read before the new value is added, giving a zero-based index: an object
		// named train with two queued events names the new one train[2].
		object.setName(this.currentObject.getName() + "[" + slot.getValues().size() + "]");
		object.getClassifiers().add(signal);
		final InstanceValue iv = this.uml.createInstanceValue();
		iv.setInstance(object);
		slot.getValues().add(iv);
		
		params.forEach((Property definingFeature, Object value) -> {
			final Slot signalSlot = this.uml.createSlot();
			object.getSlots().add(signalSlot);
			signalSlot.setDefiningFeature(definingFeature);
			this.setValue(signalSlot, value);
		});
	}
	
	/**
	 * Any value other than Boolean, Integer or String becomes a LiteralString that holds an error
	 * message instead of raising an exception.
	 */
	public LiteralSpecification translateValue(final Object value) {
		if (value instanceof Boolean) {
			final LiteralBoolean ret = this.uml.createLiteralBoolean();
			ret.setValue(((Boolean) value).booleanValue());
			return ret;
		}
		if (value instanceof Integer) {
			final LiteralInteger ret = this.uml.createLiteralInteger();
			ret.setValue(((Integer) value).intValue());
			return ret;
		}
		if (value instanceof String) {
			final LiteralString ret = this.uml.createLiteralString();
			ret.setValue((String) value);
			return ret;
		}
		final LiteralString ret = this.uml.createLiteralString();
		ret.setValue("error: cannot translate value " + value + " of type " + value.getClass() + " to UML");
		return ret;
	}
	
	/**
	 * vs must be the literal kind that translateValue would make for value's type, otherwise the
	 * cast throws ClassCastException; this holds while a slot keeps the same value type between
	 * configurations.
	 */
	public void updateValue(final ValueSpecification vs,  final Object value) {
		if (value instanceof Boolean) {
			LiteralBoolean lb = (LiteralBoolean) vs;
			if (Boolean.valueOf(lb.isValue()) != value) {
				lb.setValue(((Boolean) value).booleanValue());
			}
		} else if (value instanceof Integer) {
			LiteralInteger li = (LiteralInteger) vs;
			if (li.getValue() != ((Integer) value).intValue()) {
				li.setValue(((Integer) value).intValue());
			}
		} else if (value instanceof String) {
			LiteralString ls = (LiteralString) vs;
			if (ls.getValue() != value) {
				ls.setValue((String) value);
			}
		} else {
			((LiteralString) vs).setValue("error: cannot translate value " + value + " of type " + value.getClass() + " to UML");
		}
	}
	
	/**
	 * Returns true only when values were added to an empty slot; updating or appending to existing
	 * values returns false. With [1, 2, 3] stored and [5, 6] given, the first two become 5 and 6
	 * and the trailing 3 is removed; with [5, 6, 7, 8] given, two are updated and 7 and 8
	 * appended.
	 */
	public Boolean setValue(final Slot slot, final Object value) {
		boolean added = false;
		final EList<ValueSpecification> values = slot.getValues();
		if (value instanceof Collection<?>) {
			if (values.isEmpty()) {
				added = Iterables.<ValueSpecification>addAll(values,
						IterableExtensions.<Object, LiteralSpecification>map((Iterable<Object>) value, (Object it) -> {
							return this.translateValue(it);
						}));
			} else {
				final Iterator<ValueSpecification> vss = values.iterator();
				for (final Object v : (Collection<?>) value) {
					if (vss.hasNext()) {
						this.updateValue(vss.next(), v);
					} else {
						values.add(this.translateValue(v));
					}
				}
				// a shorter collection leaves no old values behind
				while (values.size() > ((Collection<?>) value).size()) {
					values.remove(values.size() - 1);
				}
			}
		} else {
			if (values.isEmpty()) {
				added = values.add(this.translateValue(value));
			} else {
				this.updateValue(values.get(0), value);
			}
		}
		return Boolean.valueOf(added);
	}
	
	/**
	 * Unlike the state and event-pool visits, this does not add the ActiveObject classifier.
	 */
	public void visitSlot(final Property definingFeature, final Object value) {
		Slot slot = this.getSlot(this.currentObject, definingFeature);
		if (slot == null) {
			slot = this.uml.createSlot();
			slot.setDefiningFeature(definingFeature);
			this.currentObject.getSlots().add(slot);
		}
		this.setValue(slot, value);
	}
	
	public void finish() {
		this.saveModel();
	}
	
	public void saveModel() {
		try {
			final ResourceSetImpl rs = new ResourceSetImpl();
			// A relative file URI, so the file is written in the current working directory.
			final XMIResource r = (XMIResource) rs.createResource(URI.createFileURI("configuration.uml"));
			r.getContents().addAll(this.objects);
			r.getContents().addAll(this.additionalClasses);
			r.getContents().addAll(this.signalInstances);
			// Fixed IDs give the class, its properties and the signal instances readable names in
			// the XMI.
			r.setID(this.aoClass, "ActiveObject");
			r.setID(this.csProperty, "ActiveObject_currentState");
			r.setID(this.epProperty, "ActiveObject_eventPool");
			this.signalInstances.forEach((InstanceSpecification it) -> {
				// Turns a name such as train[2] into the ID train_2.
				r.setID(it, it.getName().replaceAll("\\[", "_").replaceAll("]", ""));
			});
			r.save(Collections.<Object, Object>emptyMap());
		} catch (Throwable _e) {
			// Rethrows checked exceptions from save without declaring them.
			throw Exceptions.sneakyThrow(_e);
		}
	}
}
