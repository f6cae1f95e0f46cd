/*
 * Attaches a fixed set of show, hide and view-state receptors to a component that has UI. Each
 * receptor uses the same string as id and name and carries the component's uid. Visibility
 * receptors go through changeVisibilityOfRoot, and state receptors go through transitionToState,
 * which calls setMIAUIKitState and then onMIAUIKitStateSet. makeJunctionableAtRuntime creates a
 * short-lived instance of this class for each call.
 */
package com.zentetix.miacore.components.base;

import android.view.View;

import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.ArrayList;

public class MIAUIBaseComponent {

    private MIABaseComponent miaBaseComponent;
    public MIAUIBaseComponent(MIABaseComponent miaBaseComponent) {
        this.miaBaseComponent = miaBaseComponent;
    }

    /**
     * This repeats the caller's hasUI check so direct callers stay guarded. The receptors are
     * appended to the list that makeJunctionable creates, so that call must come first. Calling
     * this twice adds duplicates, and lookups then return the earlier copy.
     */
    public void addUIRuntimeReceptors() {
        if (!miaBaseComponent.hasUI()) return;

        // The anonymous ArrayList subclass fills itself in its instance initializer, so every add
        // below runs when the list is constructed.
        ArrayList<Receptor.Runtime> uiRuntimeReceptors = new ArrayList<Receptor.Runtime>() {
            {
                // The plain show and hide receptors ignore their payload.
                add(
                        new Receptor.Runtime("r_show", "r_show",
                                miaBaseComponent.onUidRequested(),

                                new Receptor.Runtime.Impl() {
                                    @Override
                                    public void call(Object object) {
                                        miaBaseComponent.changeVisibilityOfRoot(View.VISIBLE);
                                    }
                                }
                        )
                );

                add(
                        new Receptor.Runtime("r_hide", "r_hide",
                                miaBaseComponent.onUidRequested(),

                                new Receptor.Runtime.Impl() {
                                    @Override
                                    public void call(Object object) {
                                        miaBaseComponent.changeVisibilityOfRoot(View.GONE);
                                    }
                                }
                        )
                );


                // Any non-null payload shows the root, even Boolean.FALSE or an empty string; only
                // null hides it.
                add(
                        new Receptor.Runtime("r_show_on", "r_show_on",
                                miaBaseComponent.onUidRequested(),


                                new Receptor.Runtime.Impl() {
                                    @Override
                                    public void call(Object object) {
                                        if (object != null) {
                                            miaBaseComponent.changeVisibilityOfRoot(View.VISIBLE);
                                        } else {
                                            miaBaseComponent.changeVisibilityOfRoot(View.GONE);
                                        }

                                    }
                                }


                        )
                );

                // The inverse of r_show_on: a non-null payload hides the root and null shows it.
                add(
                        new Receptor.Runtime("r_hide_on", "r_hide_on",
                                miaBaseComponent.onUidRequested(),


                                new Receptor.Runtime.Impl() {
                                    @Override
                                    public void call(Object object) {
                                        if (object != null) {
                                            miaBaseComponent.changeVisibilityOfRoot(View.GONE);
                                        } else {
                                            miaBaseComponent.changeVisibilityOfRoot(View.VISIBLE);
                                        }

                                    }
                                }


                        )
                );




                // The five state receptors share one rule. For example, r_error_on with "Invalid"
                // applies ERROR, while with null it applies NORMAL, and the payload is passed
                // along either way.
                add(
                        new Receptor.Runtime("r_success_on", "r_success_on",
                                miaBaseComponent.onUidRequested(),


                                new Receptor.Runtime.Impl() {
                                    @Override
                                    public void call(Object object) {

                                        transitionToState(MIAUIKitViewState.SUCCESS, object);

                                    }
                                }


                        )
                );

                add(
                        new Receptor.Runtime("r_warning_on", "r_warning_on",
                                miaBaseComponent.onUidRequested(),


                                new Receptor.Runtime.Impl() {
                                    @Override
                                    public void call(Object object) {

                                        transitionToState(MIAUIKitViewState.WARNING, object);

                                    }
                                }


                        )
                );

                add(
                        new Receptor.Runtime("r_error_on", "r_error_on",
                                miaBaseComponent.onUidRequested(),


                                new Receptor.Runtime.Impl() {
                                    @Override
                                    public void call(Object object) {

                                        transitionToState(MIAUIKitViewState.ERROR, object);
                                    }
                                }


                        )
                );

                add(
                        new Receptor.Runtime("r_selected_on", "r_selected_on",
                                miaBaseComponent.onUidRequested(),


                                new Receptor.Runtime.Impl() {
                                    @Override
                                    public void call(Object object) {

                                        transitionToState(MIAUIKitViewState.SELECTED, object);
                                    }
                                }


                        )
                );

                add(
                        new Receptor.Runtime("r_disabled_on", "r_disabled_on",
                                miaBaseComponent.onUidRequested(),


                                new Receptor.Runtime.Impl() {
                                    @Override
                                    public void call(Object object) {

                                        transitionToState(MIAUIKitViewState.DISABLED, object);
                                    }
                                }


                        )
                );

            }
        };


        // These come after any annotation receptors, so a name lookup returns an annotation
        // receptor first if a subclass also declares, for example, "r_show".
        miaBaseComponent.runtimeReceptors.addAll(uiRuntimeReceptors);
    }

    /**
     * Null data replaces the requested state with the fallback. setMIAUIKitState always runs
     * before onMIAUIKitStateSet, and both are empty in the base class, so subclasses supply the
     * behaviour.
     */
    private void transitionToState(MIAUIKitViewState state, Object data, MIAUIKitViewState fallback) {
        MIAUIKitViewState applied_state = state;
        if (data == null) applied_state = fallback;
        miaBaseComponent.setMIAUIKitState(applied_state, data);
        miaBaseComponent.onMIAUIKitStateSet(applied_state, data);
    }

    /**
     * NORMAL is the fallback for every receptor built above.
     */
    private void transitionToState(MIAUIKitViewState state, Object data) {
        transitionToState(state, data, MIAUIKitViewState.NORMAL);
    }

}
