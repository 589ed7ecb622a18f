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

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.SignalEvent;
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
    if (this.visitor == null) {
      this.visitor = new InstanceSpecificationTranslator();
      this.visitor.start();
    } else {
      this.visitor.restart();
    }
    this.translator.getMetaECTreeRoot().getChildren().forEach((Translator.MetaECTreeItem item) -> {
      final SymbolMatcher matcher = this.translator.getSymbolMatcher();
      // Strips a trailing _store from the item type to get the classifier id: type Counter_store
      // gives Counter, and a type without that suffix is used unchanged.
      final String classifierId = item.getType().replaceFirst("_store$", "");
      final org.eclipse.uml2.uml.Class classifier = (org.eclipse.uml2.uml.Class) matcher.search(org.eclipse.uml2.uml.Class.class, classifierId);
      // visitObject always comes before the calls for this object's meta slots, which follow in
      // child order.
      this.visitor.visitObject(item.getName(), classifier);
      item.getChildren().forEach((Translator.MetaECTreeItem metaSlot) -> {
        switch (metaSlot.getName()) {
          // The event pool is handled here, right after the current state, rather than under its
          // own ep entry, so its events are always visited after visitCurrentState whatever the
          // order of the item's children.
          case "cs":
            this.visitor.visitCurrentState(metaSlot.computeValue(configuration));
            // Handling event pool
            final Translator.MetaECTreeItem ep = this.get(item, "ep");
            if (ep != null) {
              // nbEvents must parse as an int, or NumberFormatException escapes; zero or a
              // negative count visits no events.
              final int n = Integer.parseInt(this.get(ep, "nbEvents").computeValue(configuration));
              if (n > 0) {
                // ep_params is a sibling of ep under the object, not a child of ep, and it may be
                // absent.
                final Translator.MetaECTreeItem ep_params = this.get(item, "ep_params");
                final List<Translator.MetaECTreeItem> occurredChildren = this.get(ep, "eventOccurred").getChildren();
                // Only the first n entries of eventOccurred are live: with nbEvents 2 and four
                // entries, just the first two are visited, in order.
                IterableExtensions.<Translator.MetaECTreeItem>take(occurredChildren, n).forEach((Translator.MetaECTreeItem eventItem) -> {
                  // The signalEventId value names a SignalEvent in the symbol matcher, and the
                  // visitor receives that event's signal.
                  final String signalEventId = this.get(eventItem, "signalEventId").computeValue(configuration);
                  final SignalEvent signalEvent = (SignalEvent) matcher.search(SignalEvent.class, signalEventId);
                  final Signal signal = signalEvent.getSignal();
                  // Insertion-ordered, so parameters reach the visitor in the order of their
                  // entries; the map stays empty when no parameters are found.
                  final LinkedHashMap<Property, Object> params = new LinkedHashMap<Property, Object>();
                  if (ep_params != null) {
                    final Translator.MetaECTreeItem paramsEvent = this.get(this.get(ep_params, "eventOccurred"), eventItem.getName());
                    final Translator.MetaECTreeItem union = this.get(paramsEvent, "union");
                    // Parameters sit under ep_params, then eventOccurred, then the event's own
                    // name, then union, then the signal name plus _params; for a signal named
                    // Ping, the last step is Ping_params.
                    final Translator.MetaECTreeItem p = this.get(union, signal.getName() + "_params");
                    if (p != null) {
                      p.getChildren().forEach((Translator.MetaECTreeItem eventParam) -> {
                        // Each parameter entry is matched by name against the signal's attributes;
                        // property is null when no attribute has that name.
                        final Property property = IterableExtensions.<Property>findFirst(this.cachedAllAttributes(signal), (Property attribute) -> {
                          return Boolean.valueOf(Objects.equal(attribute.getName(), eventParam.getName()));
                        });
                        params.put(property, this.translateValue(configuration, eventParam));
                      });
                    }
                  }
                  this.visitor.visitEventPoolEvent(signal, params);
                });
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
            metaSlot.getChildren().forEach((Translator.MetaECTreeItem slot) -> {
              final Property property = IterableExtensions.<Property>findFirst(this.cachedAllAttributes(classifier), (Property attribute) -> {
                return Boolean.valueOf(Objects.equal(attribute.getName(), slot.getName()));
              });
              Object slotValue = null;
              // A leaf slot gives a single value, and a non-leaf slot gives a List with one
              // translated value per child; for example, a slot with three int children becomes a
              // list of three Integers.
              if (slot.isLeaf()) {
                slotValue = this.translateValue(configuration, slot);
              } else {
                slotValue = IteratorExtensions.<Object>toList(IteratorExtensions.map(slot.getChildren().iterator(), (Translator.MetaECTreeItem child) -> {
                  return this.translateValue(configuration, child);
                }));
              }
              this.visitor.visitSlot(property, slotValue);
            });
            break;
          // Any other meta slot name only prints a message, and the walk goes on.
          default:
            InputOutput.<String>println("Cannot translate metafield " + metaSlot.getName());
            break;
        }
      });
    });
    // finish is called once, after every object has been visited.
    this.visitor.finish();
  }

  /**
   * Caches the result of {@code getAllAttributes} per classifier.
   */
  public List<Property> cachedAllAttributes(final Classifier c) {
    List<Property> cached = this.allAttributesCache.get(c);
    if (cached == null) {
      // On a miss, the list from getAllAttributes is stored as is and returned; later calls for
      // the same classifier return that same list object.
      cached = c.getAllAttributes();
      this.allAttributesCache.put(c, cached);
    }
    return cached;
  }

  /**
   * Returns the first direct child with the given name, compared null-safely, or null when none
   * matches; only one level is searched.
   */
  public Translator.MetaECTreeItem get(final Translator.MetaECTreeItem item, final String name) {
    return IterableExtensions.<Translator.MetaECTreeItem>findFirst(item.getChildren(), (Translator.MetaECTreeItem it) -> {
      return Boolean.valueOf(Objects.equal(it.getName(), name));
    });
  }

  /**
   * Converts one meta tree leaf into a Java value for the visitor; unconvertible input yields an
   * error message String as the value instead of an exception.
   */
  public Object translateValue(final EMIConfiguration configuration, final Translator.MetaECTreeItem item) {
    if (item.isLeaf()) {
      // cs, signalEventId and portId leaves are returned as their raw strings whatever their type.
      if (Objects.equal(item.getName(), "cs") || Objects.equal(item.getName(), "signalEventId") || Objects.equal(item.getName(), "portId")) {
        return item.computeValue(configuration);
      } else {
        // Integer-like C types are parsed with Integer.parseInt: type uint8_t with text 42 becomes
        // Integer 42. A type such as int64_t also matches; a text that is no int yields an error text.
        if (item.getType().startsWith("int") || item.getType().startsWith("unsigned int") || item.getType().startsWith("char") || item.getType().startsWith("unsigned char") || item.getType().endsWith("_t")) {
          String value = item.computeValue(configuration);
          try {
            return Integer.parseInt(value);
          } catch (final NumberFormatException e) {
            return "error: cannot translate value " + value + " of type " + item.getType() + " for ConfigurationVisitor";
          }
        } else {
          // Only the exact text true gives Boolean true; any other text, such as 1, gives false.
          if (item.getType().startsWith("bool")) {
            return Objects.equal(item.computeValue(configuration), "true");
          } else {
            // An unsupported leaf type yields this error text as the value, so it reaches the
            // visitor in the place of data.
            return "error: cannot translate value of type " + item.getType() + " for ConfigurationVisitor";
          }
        }
      }
    } else {
      // A non-leaf item also yields an error String rather than a nested value.
      return "error: expected a primitive value, or an object, not a " + item.getType() + ".";
    }
  }
}
