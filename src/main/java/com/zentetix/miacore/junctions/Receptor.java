package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares a Receptor's name
 * By default, listeners are functions with no return type and one argument.
 * The implementation of the function can be a lambda, for Java 8
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Receptor
{
        String[] value();

        /**
         * Helper class that holds a reference to the receptor behaviour
         */
        class Runtime
        {
                // receptor unique identifier
                private String id;

                // function name
                private String name;

                // component/mia uid
                private String uid;

                // interface that hold implementation
                private Impl impl;

                // interface that defines the implementation method: one argument, no return value
                public interface Impl
                {
                        /**
                         * Receives the signal payload, which may be of any type.
                         */
                        void call(Object arg);
                }

                public Runtime(String id, String name, String uid, Impl impl)
                {
                        this.id = id;
                        this.name = name;
                        this.uid = uid;
                        this.impl = impl;
                }

                public String getId()
                {
                        return id;
                }

                public String getName()
                {
                        return name;
                }

                public String getUid()
                {
                        return uid;
                }

                public Impl getImpl()
                {
                        return impl;
                }
        }
}
