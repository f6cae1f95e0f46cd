package com.zentetix.miacore.junctions;

/**
 * An object whose signals can be linked to other objects' receptors.
 */
public interface Junctionable {

    /**
     * Builds the runtime signals and receptors from the annotations of objectInstance's class.
     */
    void makeJunctionable(Object objectInstance);

    /**
     * Adds the signals and receptors that are only known at runtime.
     */
    void makeJunctionableAtRuntime(Object objectInstance);

    boolean shouldDisableJunctions();

    /**
     * Calls every receptor linked to the named signal with obj.
     */
    void fireSignal(String name, Object obj);

    /**
     * Lookups of the runtime signals and receptors that makeJunctionable and
     * makeJunctionableAtRuntime build, by id or by name.
     */
    Signal.Runtime getSignalExplById(String signalID);

    Signal.Runtime getSignalExplByName(String signalName);

    Receptor.Runtime getReceptorExplById(String receptorID);

    Receptor.Runtime getReceptorExplByName(String receptorName);
}
