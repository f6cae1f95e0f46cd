/*
 * Resolves view model identifiers to view model classes, and can create a new instance of the
 * resolved class through its no-argument constructor.
 */
package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.components.viewmodels.MIABaseViewModel;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Type;
import com.zentetix.miacore.provider.providers.MIAViewModelProvider;

public class ViewModel extends Factory {

    public ViewModel()
    {
        this.addProvider(new MIAViewModelProvider());
    }

    @Override
    public Type getType() {
        return Type.VIEW_MODEL;
    }

    public MIABaseViewModel getViewModel(String identifier)
    {
        MIABaseViewModel viewModel = null;

        try
        {
            Class<? extends MIABaseViewModel> clazz = this.getViewModelClass(identifier);
            // An unknown identifier gives a null class, so this call throws and the catch returns
            // null; a class without an accessible no-argument constructor also yields null.
            viewModel = clazz.newInstance();
        }
        catch(Exception ex){}

        return viewModel;
    }

    public Class<? extends MIABaseViewModel> getViewModelClass(String identifier)
    {
        Class<? extends MIABaseViewModel> clazz = null;

        try{
            // A value that is not a Class fails this cast and returns null, while the generic
            // bound itself is not checked at runtime.
            clazz = (Class<? extends MIABaseViewModel>) super.provide(identifier);
        }catch (Exception e){}

        return clazz;
    }
}
