/*
 * Maps header and footer identifiers to integer resource ids through MIAHeaderFooterProvider.
 */
package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Type;
import com.zentetix.miacore.provider.providers.MIAHeaderFooterProvider;

public class HeaderFooter extends Factory {

    public HeaderFooter()
    {
        this.addProvider(new MIAHeaderFooterProvider());
    }

    @Override
    public Type getType() {
        return Type.HEADER_FOOTER;
    }

    public int getResource(String identifier)
    {
        int id = 0;

        try
        {
            // A missing key returns null, which fails to unbox and is caught, so the method
            // returns 0; it does the same for non-Integer values.
            id = Integer.class.cast(super.provide(identifier));
        }
        catch(Exception ex){}

        return id;
    }
}
