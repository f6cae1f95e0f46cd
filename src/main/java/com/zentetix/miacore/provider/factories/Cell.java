/*
 * Maps cell identifiers to integer resource ids through the MIACellProvider table.
 */
package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Type;
import com.zentetix.miacore.provider.providers.MIACellProvider;

public class Cell extends Factory {

    public Cell()
    {
        this.addProvider(new MIACellProvider());
    }

    @Override
    public Type getType() {
        return Type.CELL;
    }

    public int getResource(String identifier)
    {
        int id = 0;

        try
        {
            // An unknown key yields null, which fails to unbox and is caught, so id stays 0; a
            // non-Integer value also ends as 0.
            id = Integer.class.cast(super.provide(identifier));
        }
        catch(Exception ex){}

        return id;
    }
}
