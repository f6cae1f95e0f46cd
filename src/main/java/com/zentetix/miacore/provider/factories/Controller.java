/*
 * Resolves controller identifiers to the classes registered by MIAControllerProvider.
 */
package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Type;
import com.zentetix.miacore.provider.providers.MIAControllerProvider;

public class Controller extends Factory
{
    public Controller()
    {
        super();
        this.addProvider(new MIAControllerProvider());
    }

    @Override
    public Type getType()
    {
        return Type.CONTROLLER;
    }

    public Class<?> getControllerClass(String identifier)
    {
        Class<?> clazz = null;

        try {
            // If the key is unknown, or the stored value is not a Class object, the method returns
            // null.
            clazz = (Class<?>) super.provide(identifier);
        }
        catch(Exception e){}

        return clazz;
    }
}
