package plug.language.emi.configuration.emf;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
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
import org.eclipse.uml2.uml.StructuralFeature;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

public class InstanceSpecificationTranslator implements ConfigurationVisitor {
	private final UMLFactory uml = UMLFactory.eINSTANCE;
	private final Map<String, InstanceSpecification> objectsByName = new HashMap<String, InstanceSpecification>();
	private final List<InstanceSpecification> objects = new ArrayList<InstanceSpecification>();
	private final List<InstanceSpecification> signalInstances = new ArrayList<InstanceSpecification>();
	private final org.eclipse.uml2.uml.Class aoClass = this.uml.createClass();
	private final Property csProperty = this.uml.createProperty();
	private final Property epProperty = this.uml.createProperty();
	private final List<org.eclipse.uml2.uml.Class> additionalClasses = Collections.<org.eclipse.uml2.uml.Class>unmodifiableList(
			CollectionLiterals.<org.eclipse.uml2.uml.Class>newArrayList(this.aoClass));
	private final boolean incremental = true;
	private InstanceSpecification currentObject = null;
	
	public void start() {
		this.aoClass.setName("ActiveObject");
		EList<Property> _ownedAttributes = this.aoClass.getOwnedAttributes();
		_ownedAttributes.add(this.csProperty);
		EList<Property> _ownedAttributes_1 = this.aoClass.getOwnedAttributes();
		_ownedAttributes_1.add(this.epProperty);
		this.csProperty.setName("__currentState__");
		this.epProperty.setName("__eventPool__");
	}
	
	public void clearObjects(final List<InstanceSpecification> objects) {
		final Consumer<InstanceSpecification> _function = (InstanceSpecification it) -> {
			EList<Slot> _slots = it.getSlots();
			final Consumer<Slot> _function_1 = (Slot it_1) -> {
				it_1.setDefiningFeature(null);
			};
			_slots.forEach(_function_1);
			EList<Classifier> _classifiers = it.getClassifiers();
			_classifiers.clear();
		};
		objects.forEach(_function);
	}
	
	public void restart() {
		// the event pools are visited anew for each configuration
		this.signalInstances.clear();
		final Consumer<InstanceSpecification> _function = (InstanceSpecification it) -> {
			final Slot ep = this.getSlot(it, this.epProperty);
			if ((ep != null)) {
				ep.getValues().clear();
			}
		};
		this.objects.forEach(_function);
	}

	public void visitObject(final String name, final org.eclipse.uml2.uml.Class type) {
		InstanceSpecification result = null;
		final InstanceSpecification existing = this.objectsByName.get(name);
		if ((existing != null)) {
			result = existing;
		} else {
			final InstanceSpecification created = this.uml.createInstanceSpecification();
			this.objectsByName.put(name, created);
			this.objects.add(created);
			created.setName(name);
			EList<Classifier> _classifiers = created.getClassifiers();
			_classifiers.add(type);
			result = created;
		}
		this.currentObject = result;
	}

	public boolean addActiveObjectIfMissing() {
		boolean result = false;
		EList<Classifier> _classifiers = this.currentObject.getClassifiers();
		final boolean contains = _classifiers.contains(this.aoClass);
		final boolean missing = (!contains);
		if (missing) {
			EList<Classifier> _classifiers_1 = this.currentObject.getClassifiers();
			result = _classifiers_1.add(this.aoClass);
		}
		return result;
	}
	
	public Slot getSlot(final InstanceSpecification object,  final Property definingFeature) {
		final EList<Slot> _slots = object.getSlots();
		final Functions.Function1<Slot, Boolean> _function = (Slot it) -> {
			StructuralFeature _definingFeature = it.getDefiningFeature();
			return Boolean.valueOf((_definingFeature == definingFeature));
		};
		return IterableExtensions.<Slot>findFirst(_slots, _function);
	}
	
	public void visitCurrentState(final String name) {
		Slot result = null;
		final Slot existing = this.getSlot(this.currentObject, this.csProperty);
		if ((existing != null)) {
			result = existing;
		} else {
			this.addActiveObjectIfMissing();
			final Slot slot = this.uml.createSlot();
			EList<Slot> _slots = this.currentObject.getSlots();
			_slots.add(slot);
			slot.setDefiningFeature(this.csProperty);
			result = slot;
		}
		final Slot slot = result;
		EList<ValueSpecification> _values = slot.getValues();
		boolean _isEmpty = _values.isEmpty();
		if (_isEmpty) {
			EList<ValueSpecification> _values_1 = slot.getValues();
			final LiteralSpecification literal = this.translateValue(name);
			_values_1.add(literal);
		} else {
			EList<ValueSpecification> _values_2 = slot.getValues();
			final ValueSpecification first = _values_2.get(0);
			((LiteralString) first).setValue(name);
		}
	}

	public void visitEventPoolEvent(final Signal signal, final Map<Property, Object> params) {
		Slot result = null;
		final Slot existing = this.getSlot(this.currentObject, this.epProperty);
		if ((existing != null)) {
			result = existing;
		} else {
			this.addActiveObjectIfMissing();
			final Slot slot = this.uml.createSlot();
			slot.setDefiningFeature(this.epProperty);
			EList<Slot> _slots = this.currentObject.getSlots();
			_slots.add(slot);
			result = slot;
		}
		final Slot slot = result;
		final InstanceSpecification object = this.uml.createInstanceSpecification();
		this.signalInstances.add(object);
		StringConcatenation _builder = new StringConcatenation();
		String _name = this.currentObject.getName();
		_builder.append(_name, "");
		_builder.append("[");
		EList<ValueSpecification> _values = slot.getValues();
		int _size = _values.size();
		_builder.append(Integer.valueOf(_size), "");
		_builder.append("]");
		object.setName(_builder.toString());
		EList<Classifier> _classifiers = object.getClassifiers();
		_classifiers.add(signal);
		final InstanceValue iv = this.uml.createInstanceValue();
		iv.setInstance(object);
		EList<ValueSpecification> _values_1 = slot.getValues();
		_values_1.add(iv);
		
		final BiConsumer<Property, Object> _function = (Property definingFeature, Object value) -> {
			final Slot signalSlot = this.uml.createSlot();
			EList<Slot> _slots_1 = object.getSlots();
			_slots_1.add(signalSlot);
			signalSlot.setDefiningFeature(definingFeature);
			this.setValue(signalSlot, value);
		};
		params.forEach(_function);
	}
	
	public LiteralSpecification translateValue(final Object value) {
		LiteralSpecification _xblockexpression = null;
		{
			boolean matched = false;
			if (value instanceof Boolean) {
				matched=true;
				LiteralBoolean _xblockexpression_1 = null;
				{
					final LiteralBoolean ret = this.uml.createLiteralBoolean();
					ret.setValue(((Boolean)value).booleanValue());
					_xblockexpression_1 = ret;
				}
				return _xblockexpression_1;
			}
			if (!matched) {
				if (value instanceof Integer) {
					matched=true;
					LiteralInteger _xblockexpression_2 = null;
					{
						final LiteralInteger ret = this.uml.createLiteralInteger();
						ret.setValue((((Integer)value)).intValue());
						_xblockexpression_2 = ret;
					}
					return _xblockexpression_2;
				}
			}
			if (!matched) {
				if (value instanceof String) {
					matched=true;
					LiteralString _xblockexpression_3 = null;
					{
						final LiteralString ret = this.uml.createLiteralString();
						ret.setValue(((String)value));
						_xblockexpression_3 = ret;
					}
					return _xblockexpression_3;
				}
			}
			if (!matched) {
				LiteralString _xblockexpression_4 = null;
				{
					final LiteralString ret = this.uml.createLiteralString();
					StringConcatenation _builder = new StringConcatenation();
					_builder.append("error: cannot translate value ");
					_builder.append(value, "");
					_builder.append(" of type ");
					Class<? extends Object> _class = value.getClass();
					_builder.append(_class, "");
					_builder.append(" to UML");
					ret.setValue(_builder.toString());
					_xblockexpression_4 = ret;
				}
				return _xblockexpression_4;
			}
		}
		return _xblockexpression;
	}
	
	public void updateValue(final ValueSpecification vs,  final Object value) {
		boolean matched = false;
		if (value instanceof Boolean) {
			matched=true;
			LiteralBoolean lb = (LiteralBoolean)vs;
			boolean _isValue = lb.isValue();
			boolean _tripleNotEquals = (Boolean.valueOf(_isValue) != value);
			if (_tripleNotEquals) {
				lb.setValue(((Boolean)value).booleanValue());
			}
		}
		if (!matched) {
			if (value instanceof Integer) {
				matched=true;
				LiteralInteger li = (LiteralInteger)vs;
				int _value = li.getValue();
				boolean _tripleNotEquals = (_value != (((Integer)value)).intValue());
				if (_tripleNotEquals) {
					li.setValue((((Integer)value)).intValue());
				}
			}
		}
		if (!matched) {
			if (value instanceof String) {
				matched=true;
				LiteralString ls = (LiteralString)vs;
				String _value = ls.getValue();
				boolean _tripleNotEquals = (_value != ((String)value));
				if (_tripleNotEquals) {
					ls.setValue(((String)value));
				}
			}
		}
		if (!matched) {
			StringConcatenation _builder = new StringConcatenation();
			_builder.append("error: cannot translate value ");
			_builder.append(value, "");
			_builder.append(" of type ");
			Class<? extends Object> _class = value.getClass();
			_builder.append(_class, "");
			_builder.append(" to UML");
			((LiteralString) vs).setValue(_builder.toString());
			return;
		}
	}
	
	public Boolean setValue(final Slot slot, final Object value) {
		boolean _xifexpression = false;
		if ((value instanceof Collection<?>)) {
			boolean _xblockexpression = false;
			{
				boolean _switchResult = false;
				EList<ValueSpecification> _values = slot.getValues();
				boolean _isEmpty = _values.isEmpty();
				if (_isEmpty) {
					EList<ValueSpecification> _values_1 = slot.getValues();
					final Functions.Function1<Object, LiteralSpecification> _function = (Object it) -> {
						return this.translateValue(it);
					};
					Iterable<LiteralSpecification> _map = IterableExtensions.<Object, LiteralSpecification>map(((Iterable<Object>) value), _function);
					_switchResult = Iterables.<ValueSpecification>addAll(_values_1, _map);
				} else {
					EList<ValueSpecification> _values_1 = slot.getValues();
					final Iterator<ValueSpecification> vss = _values_1.iterator();
					for (final Object v : ((Collection<?>) value)) {
						boolean _hasNext = vss.hasNext();
						if (_hasNext) {
							ValueSpecification _next = vss.next();
							this.updateValue(_next, v);
						} else {
							EList<ValueSpecification> _values_2 = slot.getValues();
							final LiteralSpecification literal = this.translateValue(v);
							_values_2.add(literal);
						}
					}
					// a shorter collection leaves no old values behind
					while (_values_1.size() > ((Collection<?>) value).size()) {
						_values_1.remove(_values_1.size() - 1);
					}
				}
				_xblockexpression = _switchResult;
			}
			_xifexpression = _xblockexpression;
		} else {
			boolean _xblockexpression_1 = false;
			{
				boolean _switchResult = false;
				EList<ValueSpecification> _values = slot.getValues();
				boolean _isEmpty = _values.isEmpty();
				if (_isEmpty) {
					EList<ValueSpecification> _values_1 = slot.getValues();
					final LiteralSpecification literal = this.translateValue(value);
					_switchResult = _values_1.add(literal);
				} else {
					EList<ValueSpecification> _values_1 = slot.getValues();
					final ValueSpecification first = _values_1.get(0);
					this.updateValue(first, value);
				}
				_xblockexpression_1 = _switchResult;
			}
			_xifexpression = _xblockexpression_1;
		}
		return Boolean.valueOf(_xifexpression);
	}
	
	public void visitSlot(final Property definingFeature, final Object value) {
		Slot result = null;
		final Slot existing = this.getSlot(this.currentObject, definingFeature);
		if ((existing != null)) {
			result = existing;
		} else {
			final Slot created = this.uml.createSlot();
			created.setDefiningFeature(definingFeature);
			EList<Slot> _slots = this.currentObject.getSlots();
			_slots.add(created);
			result = created;
		}
		final Slot slot = result;
		this.setValue(slot, value);
	}
	
	public void finish() {
		this.saveModel();
	}
	
	public void saveModel() {
		try {
			final ResourceSetImpl rs = new ResourceSetImpl();
			final URI fileUri = URI.createFileURI("configuration.uml");
			final Resource resource = rs.createResource(fileUri);
			final XMIResource r = ((XMIResource) resource);
			EList<EObject> _contents = r.getContents();
			_contents.addAll(this.objects);
			EList<EObject> _contents_1 = r.getContents();
			_contents_1.addAll(this.additionalClasses);
			EList<EObject> _contents_2 = r.getContents();
			_contents_2.addAll(this.signalInstances);
			r.setID(this.aoClass, "ActiveObject");
			r.setID(this.csProperty, "ActiveObject_currentState");
			r.setID(this.epProperty, "ActiveObject_eventPool");
			final Consumer<InstanceSpecification> _function = (InstanceSpecification it) -> {
				String _replaceAll = it.getName().replaceAll("\\[", "_");
				String _replaceAll_1 = _replaceAll.replaceAll("]", "");
				r.setID(it, _replaceAll_1);
			};
			this.signalInstances.forEach(_function);
			final Map<Object, Object> emptyOptions = Collections.<Object, Object>emptyMap();
			r.save(emptyOptions);
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}
}
