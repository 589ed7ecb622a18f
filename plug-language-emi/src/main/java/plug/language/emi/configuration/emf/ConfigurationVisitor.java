package plug.language.emi.configuration.emf;

import java.util.Map;

import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;

/**
 * The ConfigurationVisitor is a visitor on the components of the configuration.
 * It implements the visitor pattern.
 */
public interface ConfigurationVisitor {

    /**
     * Callback method to initialize the visitor.
     */
    void start();

    /**
     * Callback method to reinitialize an already started visitor.
     */
    void restart();

    /**
     * Visit an object.
     * @param objectName Name of the object.
     * @param classifier Classifier of the object.
     */
    void visitObject(String objectName, org.eclipse.uml2.uml.Class classifier);

    /**
     * Visit the current state of an object.
     * @param currentState Current state of the object.
     */
    void visitCurrentState(String currentState);

    /**
     * Event of the event pool.
     * @param signalEvent Signal event in the event pool.
     * @param params Parameters. Be careful, there may be no parameter for an occurring signal event.
     */
    void visitEventPoolEvent(Signal signalEvent, Map<Property, Object> params);

    /**
     * Visit a slot.
     * @param property Property of the slot.
     * @param value Value of the slot.
     */
    void visitSlot(Property property, Object value);

    /**
     * Callback method at the end of visits.
     */
    void finish();
}
