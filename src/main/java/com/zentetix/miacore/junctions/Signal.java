package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 *  Declares a signal's name
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Signal {


    /**
     * Declares a Signal's name
     * @return Signals name
     */
    String[] value();


    /**
     * Runtime form of a signal, holding its receptors in the order they were bound.
     */
    class Runtime {

        // Signal unique identifier. Used for binding with receptors
        private String id;
        // Callback's name
        private String name;
        // Holder of the Receptors' explorers
        private ArrayList<Receptor.Runtime> receptorsRuntime;

        public Runtime(String id, String name) {
            this.id = id;
            this.name = name;
            receptorsRuntime = new ArrayList<>();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void addReceptorExpl(Receptor.Runtime receptor) {
            receptorsRuntime.add(receptor);
        }

        /**
         * The live list is returned, so callers see and can change the bindings.
         */
        public ArrayList<Receptor.Runtime> getReceptorsRuntime() {
            return receptorsRuntime;
        }
    }
}
