/*
 * Applies JSON style blocks to a view tree for a given view state. Each key of the styles object
 * is split by getStateFromKey into a view id and a state, and a key without a recognised suffix
 * gets the default state. applyStyleFromState walks the keys twice, binding default-state blocks
 * first and then target-state blocks, so target styles land on top. The id '#' means the root view
 * itself.
 */
package com.zentetix.miacore.style;

import android.content.Context;
import android.view.View;

import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class Styler {

    /**
     * Nothing is bound when the root view or styles object is null, and also when targetState is
     * null, so default styles are skipped too in that case.
     */
    public static void applyStyleFromState(final Context context,
                                     final View rootView,
                                     final JSONObject stylesForStates,
                                     final MIAUIKitViewState targetState,
                                     final MIAUIKitViewState defaultState) {
        if(rootView != null && stylesForStates != null) {
             if(targetState != null) {

                 // Default
                 Iterator<String> keyIter = stylesForStates.keys();
                 while (keyIter.hasNext()) {

                     String keyOfState = keyIter.next();
                     // optJSONObject yields null when the value under the key is not a JSON
                     // object, and that null is passed on to bindStyle.
                     final JSONObject styleForState = stylesForStates.optJSONObject(keyOfState);
                     final IDState state = getStateFromKey(keyOfState, defaultState);

                     // Keys with no state suffix match here, since getStateFromKey gives them
                     // defaultState.
                     if(state.getState() == defaultState) {
                         // Any id other than '#' (case ignored) is looked up by tag;
                         // findViewWithTag returns null when no view in the tree carries it.
                         final View viewForStyle = state.getId().equalsIgnoreCase("#") ? rootView : rootView.findViewWithTag(state.getId());
                         MIAStyler.bindStyle(context,
                                        viewForStyle,
                                        styleForState);
                     }

                 }

                 // Target
                 keyIter = stylesForStates.keys();
                 // A fresh iterator is needed because the first pass exhausted the old one; this
                 // pass runs second so target styles override what the default pass set.
                 while (keyIter.hasNext()) {

                     String keyOfState = keyIter.next();
                     final JSONObject styleForState = stylesForStates.optJSONObject(keyOfState);
                     final IDState state = getStateFromKey(keyOfState, defaultState);

                     if(state.getState() == targetState) {
                         final View viewForStyle = state.getId().equalsIgnoreCase("#") ? rootView : rootView.findViewWithTag(state.getId());
                         MIAStyler.bindStyle(context,
                                        viewForStyle,
                                        styleForState);
                     }

                 }

            }
        }
    }

    /**
     * Example: 'title:error' gives id 'title' with ERROR; 'title' and 'title:pressed' both give id
     * 'title' with defaultState.
     */
    public static IDState getStateFromKey(final String key, final MIAUIKitViewState defaultState) {

        final IDState state = new IDState(key, defaultState);
        if(key == null || key.equalsIgnoreCase("")) {
            // keep the key as id with the default state
        } else {
            if(!key.contains(":")) {
                // no state suffix: keep the key as id with the default state
            } else {
                // key has the form "id:state"
                final StringTokenizer keyTokenizer = new StringTokenizer(key, ":");
                // StringTokenizer skips empty tokens, so ':error' yields one token and 'a:b:c'
                // three; both keep the whole key as id.
                if(keyTokenizer.countTokens() != 2) {
                    // malformed key: keep the key as id with the default state
                } else {
                    state.setId(keyTokenizer.nextToken());
                    final String mNextState = keyTokenizer.nextToken();
                    // Suffixes are matched ignoring case; an unknown suffix keeps defaultState,
                    // though the id is still split off.
                    if(mNextState != null) {
                        if(mNextState.equalsIgnoreCase("success")) {
                            state.setState(MIAUIKitViewState.SUCCESS);
                        }

                        if(mNextState.equalsIgnoreCase("warning")) {
                            state.setState(MIAUIKitViewState.WARNING);
                        }

                        if(mNextState.equalsIgnoreCase("error")) {
                            state.setState(MIAUIKitViewState.ERROR);
                        }

                        if(mNextState.equalsIgnoreCase("disabled")) {
                            state.setState(MIAUIKitViewState.DISABLED);
                        }

                        if(mNextState.equalsIgnoreCase("highlighted")) {
                            state.setState(MIAUIKitViewState.HIGHLIGHTED);
                        }

                        if(mNextState.equalsIgnoreCase("selected")) {
                            state.setState(MIAUIKitViewState.SELECTED);
                        }

                        if(mNextState.equalsIgnoreCase("focused")) {
                            state.setState(MIAUIKitViewState.FOCUSED);
                        }
                    }
                }
            }
        }
        return state;

    }

    /**
     * Mutable pair of view id and state built by getStateFromKey; its constructor is
     * package-private.
     */
    public static class IDState {

        private String id;
        private MIAUIKitViewState state;

        IDState(String id, MIAUIKitViewState state) {
            this.id = id;
            this.state = state;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public MIAUIKitViewState getState() {
            return state;
        }

        public void setState(MIAUIKitViewState state) {
            this.state = state;
        }

    }

}
