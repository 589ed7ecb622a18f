/*
 * Translates each new EMI configuration into calls on a ConfigurationVisitor, after init registers
 * this object as an observer of an EMIRuntime. On every configuration change it walks the
 * translator's meta tree. Each root child is an object whose type, minus a trailing _store, names
 * a UML Class found through the symbol matcher. The object's meta slots give its current state,
 * its event pool with optional signal parameters, and its attribute slots. Leaf values are read
 * from the configuration and converted by translateValue. The visitor receives start or restart,
 * then visitObject per object followed by that object's state, events and slots, and finally
 * finish.
 */
package plug.language.emi.configuration.emf;

import com.google.common.base.Objects;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;
import emi.analysis.server.translator.Translator;
import emi.serializer.symbols.SymbolMatcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.SignalEvent;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.IteratorExtensions;

import plug.language.emi.observers.EMIObserver;
import plug.language.emi.runtime.EMIRuntime;

@SuppressWarnings("all")
public class Configuration2Model implements EMIObserver {
  private final Translator translator;

  /**
   * Created on the first configuration change and kept; start is called only that first time, and
   * restart on every later change.
   */
  private ConfigurationVisitor visitor = null;

  /**
   * Attribute lists per classifier, filled by cachedAllAttributes and never cleared, so each
   * classifier's attributes are fetched once per instance.
   */
  private final Map<Classifier, List<Property>> allAttributesCache = new HashMap<Classifier, List<Property>>();

  public Configuration2Model(final Translator translator) {
    this.translator = translator;
  }

  /**
   * Only registers this object with the runtime; translation happens in configurationChanged.
   */
  public void init(final EMIRuntime runtime) {
    InputOutput.<String>println("Initializing Configuration2Model");
    runtime.addEMIObserver(this);
  }

  /**
   * Fireable and fired transitions are ignored; only configurationChanged produces visitor calls.
   */
  @Override
  public void fireablesChanged(final List<EMIFireableTransitionComposite> fireableTransitions) {
  }

  @Override
  public void firedChanged(final EMIFireableTransitionComposite firedTransition) {
  }

  @Override
  public void configurationChanged(final EMIConfiguration configuration) {
    if ((this.visitor == null)) {
      InstanceSpecificationTranslator _instanceSpecificationTranslator = new InstanceSpecificationTranslator();
      this.visitor = _instanceSpecificationTranslator;
      this.visitor.start();
    } else {
      this.visitor.restart();
    }
    final Translator.MetaECTreeItem metaRoot = this.translator.getMetaECTreeRoot();
    final List<Translator.MetaECTreeItem> rootChildren = metaRoot.getChildren();
    final Consumer<Translator.MetaECTreeItem> _function = (Translator.MetaECTreeItem item) -> {
      final SymbolMatcher matcher = this.translator.getSymbolMatcher();
      final String itemType = item.getType();
      // Strips a trailing _store from the item type to get the classifier id: type Counter_store
      // gives Counter, and a type without that suffix is used unchanged.
      final String classifierId = itemType.replaceFirst("_store$", "");
      final org.eclipse.uml2.uml.Class classifier = (org.eclipse.uml2.uml.Class) matcher.search(org.eclipse.uml2.uml.Class.class, classifierId);
      final String itemName = item.getName();
      // visitObject always comes before the calls for this object's meta slots, which follow in
      // child order.
      this.visitor.visitObject(itemName, classifier);
      final List<Translator.MetaECTreeItem> itemChildren = item.getChildren();
      final Consumer<Translator.MetaECTreeItem> _function_1 = (Translator.MetaECTreeItem metaSlot) -> {
        final String _switchValue = metaSlot.getName();
        switch (_switchValue) {
          // The event pool is handled here, right after the current state, rather than under its
          // own ep entry, so its events are always visited after visitCurrentState whatever the
          // order of the item's children.
          case "cs":
            final String currentState = metaSlot.computeValue(configuration);
            this.visitor.visitCurrentState(currentState);
            // Handling event pool
            final Translator.MetaECTreeItem ep = this.get(item, "ep");
            if ((ep != null)) {
              final Translator.MetaECTreeItem nbEventsItem = this.get(ep, "nbEvents");
              final String nbEventsValue = nbEventsItem.computeValue(configuration);
              // nbEvents must parse as an int, or NumberFormatException escapes; zero or a
              // negative count visits no events.
              final int n = Integer.parseInt(nbEventsValue);
              if ((n > 0)) {
                // ep_params is a sibling of ep under the object, not a child of ep, and it may be
                // absent.
                final Translator.MetaECTreeItem ep_params = this.get(item, "ep_params");
                final Translator.MetaECTreeItem eventOccurred = this.get(ep, "eventOccurred");
                final List<Translator.MetaECTreeItem> occurredChildren = eventOccurred.getChildren();
                // Only the first n entries of eventOccurred are live: with nbEvents 2 and four
                // entries, just the first two are visited, in order.
                final Iterable<Translator.MetaECTreeItem> firstEvents = IterableExtensions.<Translator.MetaECTreeItem>take(occurredChildren, n);
                final Consumer<Translator.MetaECTreeItem> _function_2 = (Translator.MetaECTreeItem eventItem) -> {
                  final SymbolMatcher eventMatcher = this.translator.getSymbolMatcher();
                  // The signalEventId value names a SignalEvent in the symbol matcher, and the
                  // visitor receives that event's signal.
                  final Translator.MetaECTreeItem signalEventItem = this.get(eventItem, "signalEventId");
                  final String signalEventId = signalEventItem.computeValue(configuration);
                  final SignalEvent signalEvent = (SignalEvent) eventMatcher.search(SignalEvent.class, signalEventId);
                  final Signal signal = signalEvent.getSignal();
                  // Insertion-ordered, so parameters reach the visitor in the order of their
                  // entries; the map stays empty when no parameters are found.
                  final LinkedHashMap<Property, Object> params = new LinkedHashMap<Property, Object>();
                  if ((ep_params != null)) {
                    final Translator.MetaECTreeItem paramsOccurred = this.get(ep_params, "eventOccurred");
                    final String eventItemName = eventItem.getName();
                    final Translator.MetaECTreeItem paramsEvent = this.get(paramsOccurred, eventItemName);
                    final Translator.MetaECTreeItem union = this.get(paramsEvent, "union");
                    StringConcatenation _stringConcatenation = new StringConcatenation();
                    final String signalName = signal.getName();
                    _stringConcatenation.append(signalName);
                    _stringConcatenation.append("_params");
                    // Parameters sit under ep_params, then eventOccurred, then the event's own
                    // name, then union, then the signal name plus _params; for a signal named
                    // Ping, the last step is Ping_params.
                    final Translator.MetaECTreeItem p = this.get(union, _stringConcatenation.toString());
                    if ((p != null)) {
                      final List<Translator.MetaECTreeItem> paramItems = p.getChildren();
                      final Consumer<Translator.MetaECTreeItem> _function_3 = (Translator.MetaECTreeItem eventParam) -> {
                        // Each parameter entry is matched by name against the signal's attributes;
                        // property is null when no attribute has that name.
                        final List<Property> allAttributes = this.cachedAllAttributes(signal);
                        final Functions.Function1<Property, Boolean> _function_4 = (Property attribute) -> {
                          String _name = attribute.getName();
                          String _name_1 = eventParam.getName();
                          return Boolean.valueOf(Objects.equal(_name, _name_1));
                        };
                        final Property property = IterableExtensions.<Property>findFirst(allAttributes, _function_4);
                        final Object value = this.translateValue(configuration, eventParam);
                        params.put(property, value);
                      };
                      paramItems.forEach(_function_3);
                    }
                  }
                  this.visitor.visitEventPoolEvent(signal, params);
                };
                firstEvents.forEach(_function_2);
              }
            }
            break;
          // ep and ep_params are consumed under cs above; these empty cases keep them out of the
          // default message.
          case "ep":
            // do nothing
            break;
          case "ep_params":
            // do nothing
            break;
          // od holds one entry per attribute slot, each matched by name to an attribute of the
          // object's classifier, or null when none matches.
          case "od":
            final List<Translator.MetaECTreeItem> slotItems = metaSlot.getChildren();
            final Consumer<Translator.MetaECTreeItem> _function_2 = (Translator.MetaECTreeItem slot) -> {
              final List<Property> allAttributes_1 = this.cachedAllAttributes(classifier);
              final Functions.Function1<Property, Boolean> _function_3 = (Property attribute) -> {
                String _name = attribute.getName();
                String _name_1 = slot.getName();
                return Boolean.valueOf(Objects.equal(_name, _name_1));
              };
              final Property property_1 = IterableExtensions.<Property>findFirst(allAttributes_1, _function_3);
              Object slotValue = null;
              // A leaf slot gives a single value, and a non-leaf slot gives a List with one
              // translated value per child; for example, a slot with three int children becomes a
              // list of three Integers.
              final boolean _isLeaf = slot.isLeaf();
              if (_isLeaf) {
                slotValue = this.translateValue(configuration, slot);
              } else {
                final List<Translator.MetaECTreeItem> slotChildren = slot.getChildren();
                final Functions.Function1<Translator.MetaECTreeItem, Object> _function_4 = (Translator.MetaECTreeItem child) -> {
                  return this.translateValue(configuration, child);
                };
                slotValue = IteratorExtensions.<Object>toList(IteratorExtensions.map(slotChildren.iterator(), _function_4));
              }
              this.visitor.visitSlot(property_1, slotValue);
            };
            slotItems.forEach(_function_2);
            break;
          // Any other meta slot name only prints a message, and the walk goes on.
          default:
            StringConcatenation _stringConcatenation = new StringConcatenation();
            _stringConcatenation.append("Cannot translate metafield ");
            final String _name = metaSlot.getName();
            _stringConcatenation.append(_name);
            InputOutput.<String>println(_stringConcatenation.toString());
            break;
        }
      };
      itemChildren.forEach(_function_1);
    };
    rootChildren.forEach(_function);
    // finish is called once, after every object has been visited.
    this.visitor.finish();
  }

  /**
   * Caches the result of {@code getAllAttributes} per classifier.
   */
  public List<Property> cachedAllAttributes(final Classifier c) {
    List<Property> cached = null;
    List<Property> _get = this.allAttributesCache.get(c);
    boolean _tripleNotEquals = (_get != null);
    if (_tripleNotEquals) {
      cached = _get;
    } else {
      // On a miss, the list from getAllAttributes is stored as is and returned; later calls for
      // the same classifier return that same list object.
      final EList<Property> allAttributes = c.getAllAttributes();
      this.allAttributesCache.put(c, allAttributes);
      cached = allAttributes;
    }
    return cached;
  }

  /**
   * Returns the first direct child with the given name, compared null-safely, or null when none
   * matches; only one level is searched.
   */
  public Translator.MetaECTreeItem get(final Translator.MetaECTreeItem item, final String name) {
    List<Translator.MetaECTreeItem> _children = item.getChildren();
    final Functions.Function1<Translator.MetaECTreeItem, Boolean> _function = (Translator.MetaECTreeItem it) -> {
      String _name = it.getName();
      return Boolean.valueOf(Objects.equal(_name, name));
    };
    return IterableExtensions.<Translator.MetaECTreeItem>findFirst(_children, _function);
  }

  /**
   * Converts one meta tree leaf into a Java value for the visitor; unconvertible input yields an
   * error message String as the value instead of an exception.
   */
  public Object translateValue(final EMIConfiguration configuration, final Translator.MetaECTreeItem item) {
    Object _xifexpression = null;
    final boolean _isLeaf = item.isLeaf();
    if (_isLeaf) {
      Object _xifexpression_1 = null;
      // cs, signalEventId and portId leaves are returned as their raw strings whatever their type.
      if ((((Objects.equal(item.getName(), "cs") || Objects.equal(item.getName(), "signalEventId")) || Objects.equal(item.getName(), "portId")))) {
        _xifexpression_1 = item.computeValue(configuration);
      } else {
        Object _xifexpression_2 = null;
        // Integer-like C types are parsed with Integer.parseInt: type uint8_t with text 42 becomes
        // Integer 42. A type such as int64_t also matches; a text that is no int yields an error text.
        if ((((((item.getType().startsWith("int") || item.getType().startsWith("unsigned int")) || item.getType().startsWith("char")) || item.getType().startsWith("unsigned char")) || item.getType().endsWith("_t")))) {
          String _computeValue = item.computeValue(configuration);
          try {
            _xifexpression_2 = Integer.parseInt(_computeValue);
          } catch (final NumberFormatException e) {
            _xifexpression_2 = "error: cannot translate value " + _computeValue + " of type " + item.getType() + " for ConfigurationVisitor";
          }
        } else {
          Object _xifexpression_3 = null;
          String _type = item.getType();
          final boolean _startsWith = _type.startsWith("bool");
          // Only the exact text true gives Boolean true; any other text, such as 1, gives false.
          if (_startsWith) {
            String _computeValue_1 = item.computeValue(configuration);
            _xifexpression_3 = Objects.equal(_computeValue_1, "true");
          } else {
            // An unsupported leaf type yields this error text as the value, so it reaches the
            // visitor in the place of data.
            StringConcatenation _stringConcatenation = new StringConcatenation();
            _stringConcatenation.append("error: cannot translate value of type ");
            String _type_1 = item.getType();
            _stringConcatenation.append(_type_1);
            _stringConcatenation.append(" for ConfigurationVisitor");
            _xifexpression_3 = _stringConcatenation.toString();
          }
          _xifexpression_2 = _xifexpression_3;
        }
        _xifexpression_1 = _xifexpression_2;
      }
      _xifexpression = _xifexpression_1;
    } else {
      // A non-leaf item also yields an error String rather than a nested value.
      StringConcatenation _stringConcatenation_1 = new StringConcatenation();
      _stringConcatenation_1.append("error: expected a primitive value, or an object, not a ");
      String _type_2 = item.getType();
      _stringConcatenation_1.append(_type_2);
      _stringConcatenation_1.append(".");
      _xifexpression = _stringConcatenation_1.toString();
    }
    return _xifexpression;
  }
}
