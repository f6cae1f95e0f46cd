/*
 * Finds values by string key through an ordered list of providers, and keeps one shared registry
 * of built-in factories. Each factory subclass registers its default provider in its constructor.
 * Later additions, including custom ones, go to the front of the list and are searched first, so
 * they override earlier mappings for the same key. initialize must run before of, because of reads
 * the manager that initialize creates. Each call to initialize builds a fresh set of the six
 * factory instances.
 */
package com.zentetix.miacore.provider;

import com.zentetix.miacore.provider.factories.Cell;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.provider.factories.HeaderFooter;
import com.zentetix.miacore.provider.factories.PushNotification;
import com.zentetix.miacore.provider.factories.ViewModel;

import java.util.ArrayList;

public abstract class Factory
{
    private ArrayList<Provider> providers = new ArrayList<Provider>();
    private static Manager manager = null;

    /**
     * Look up the key in each provider, first match wins.
     */
    protected Object provide(String provider_key)
    {
        if (this.providers == null || this.providers.size() == 0)
            return null;

        for (Provider p : this.providers)
        {
            if (p == null)
                continue;

            // The key is lowercased here, and each provider then compares keys ignoring case.
            Object o = p.provide(provider_key.toLowerCase());
            if (o == null)
                continue;

            return o;
        }

        return null;
    }

    public abstract com.zentetix.miacore.provider.Type getType();

    /**
     * Add a custom provider item at the head of the list.
     * Makes it higher prio than the next one down.
     */
    public void addCustomProvider(Provider provider)
    {
        addProvider(provider);
    }

    /**
     * Add a provider item to the start of the list.
     */
    protected void addProvider(Provider provider)
    {
        if (provider == null)
            return;

        if (this.providers == null)
            this.providers = new ArrayList<Provider>();

        // Inserting at index 0 gives the newest provider the highest priority: after adding A and
        // then B, B is searched first.
        this.providers.add(0, provider);
    }

    /*
     * static manager interface
     */

    public static <T extends Factory> T of(Class<T> clazz)
    {
        return manager.of(clazz);
    }

    public static void initialize()
    {
        manager = new Manager();
    }

    /**
     * Private internal manager.
     */
    private static class Manager
    {
        public ArrayList<Factory> factories;

        private Manager()
        {
            this.factories = new ArrayList<Factory>();
            factories.add(new Cell());
            factories.add(new HeaderFooter());
            factories.add(new Component());
            factories.add(new Controller());
            factories.add(new PushNotification());
            factories.add(new ViewModel());
        }

        public <T extends Factory> T of(Class<T> clazz)
        {
            if(factories == null || factories.size() == 0)
                return null;

            // Only the exact runtime class matches, so passing a superclass such as Factory
            // returns null.
            for(Factory f : factories)
                if(f != null && f.getClass() == clazz)
                    return clazz.cast(f);

            return null;
        }
    }
}
