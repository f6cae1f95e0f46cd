/*
 * Resolves component identifiers to component classes, and can create a new instance of the
 * resolved class through its no-argument constructor.
 */
package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Type;
import com.zentetix.miacore.provider.providers.MIAComponentProvider;

public class Component extends Factory {
    public Component()
    {
        this.addProvider(new MIAComponentProvider());
    }

    @Override
    public Type getType() {
        return Type.COMPONENT;
    }

    public MIABaseComponent getComponent(String identifier)
    {
        MIABaseComponent component = null;

        try
        {
            Class<? extends MIABaseComponent> clazz = this.getComponentClass(identifier);
            // An unknown identifier gives a null class, so this call throws and the catch returns
            // null; a class without an accessible no-argument constructor also yields null.
            component = clazz.newInstance();
        }
        catch(Exception ex){}

        return component;
    }

    public Class<? extends MIABaseComponent> getComponentClass(String identifier)
    {
        Class<? extends MIABaseComponent> clazz = null;

        try{
            // A value that is not a Class fails this cast and returns null, while the generic
            // bound itself is not checked at runtime.
            clazz = (Class<? extends MIABaseComponent>) super.provide(identifier);
        }catch (Exception e){}

        return clazz;
    }
}
