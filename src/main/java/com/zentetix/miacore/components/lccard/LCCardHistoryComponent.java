/*
 * A component without UI that publishes completed cards on its "cards" signal. onCreate builds an
 * LCDataWrapper and announces itself ready. Once onComponentsReady sets the flag, each onResume
 * refreshes, and getCards, named beside "get_cards" in @Receptors, refreshes on request. update
 * reads completed cards from the store, sorts them by saved_date and fires the sorted array.
 */
package com.zentetix.miacore.components.lccard;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

@Signals({@Signal(value = {"cards","cards"})})
@Receptors({@Receptor(value = {"get_cards","getCards"})})
public class LCCardHistoryComponent extends MIABaseComponent {

    private LCDataWrapper wrapper;

    private boolean componentsReady = false;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        wrapper = new LCDataWrapper(getContext());

        // Cleared before announcing readiness so that an onResume arriving before
        // onComponentsReady skips update and fires nothing.
        componentsReady = false;
        componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(componentsReady){
            update();
        }
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        componentsReady = true;
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        return null;
    }

    private void getCards(Object object){
        update();
    }

    private void update(){

        // Null entries are dropped before sorting so the comparator only ever receives objects.
        JSONArray cards = wrapper.retrieveCompletedCards();
        ArrayList<JSONObject> cardsArray = new ArrayList<>();
        for(int i=0;i<cards.length();i++){
            if(cards.optJSONObject(i)!=null){
                try {
                    cardsArray.add(cards.optJSONObject(i));
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        Collections.sort(cardsArray, new JSONComparator());
        JSONArray toSend = new JSONArray();

        try {
            for (JSONObject cardObject:cardsArray) {
                    if (cardObject != null) {
                        toSend.put(cardObject);
                    }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        fireSignal("cards",toSend);


    }

    // Sorts cards by saved date, newest first
    private class JSONComparator implements Comparator<JSONObject> {

        @Override
        public int compare(JSONObject a, JSONObject b) {
            // Dates are parsed from strings; a missing saved_date gives "" and parseLong throws
            // NumberFormatException out of the sort. Example: a=200, b=100 gives
            // Long.compare(100,200) = -1, so a comes first.
            long savedDateA = Long.parseLong(a.optString("saved_date"));
            long savedDateB = Long.parseLong(b.optString("saved_date"));
            return Long.compare(savedDateB, savedDateA);
        }
    }

}
