/*
 * Keeps card JSON objects persisted as one string under "mia_stamp_cards" in an ObjectStore. The
 * constructor loads them into a cached array. setCard and initializeNewCard change that cache, and
 * storeCards writes it back. retrieveCards and retrieveCompletedCards reread the store on every
 * call, so they see a setCard change only after storeCards. A card whose "redeemed" reads "0" is
 * incomplete; any other value counts as completed.
 */
package com.zentetix.miacore.components.lccard;

import android.content.Context;

import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCDataWrapper {

    private Context context;
    private ObjectStore objectStore;
    private JSONArray cards;

    public LCDataWrapper(Context context){
        this.context = context;
        this.objectStore = new ObjectStore(this.context);
        this.cards = retrieveCards();
    }

    /**
     * A missing key and a stored string that does not parse as a JSON array both give an empty
     * array.
     */
    public JSONArray retrieveCards() {
        JSONArray cards;
        try {
            if (objectStore.contains("mia_stamp_cards"))
                cards = new JSONArray(objectStore.get("mia_stamp_cards", String.class));
            else
                cards = new JSONArray();
        } catch(JSONException e){
            cards = new JSONArray();
        }

        return cards;
    }

    public JSONArray retrieveCompletedCards() {
        JSONArray cards = retrieveCards();
        JSONArray completed = new JSONArray();
        for (int i = 0; i < cards.length(); i++) {
            // The integer 0 written by initializeNewCard reads back as "0"; a card with no
            // "redeemed" gives "" here and so counts as completed.
            if (cards.optJSONObject(i) != null && cards.optJSONObject(i).optString("redeemed") != null && !cards.optJSONObject(i).optString("redeemed").equalsIgnoreCase("0")) {
                completed.put(cards.optJSONObject(i));
            }
        }
        return completed;
    }

    public void storeCards() {
        if(cards != null)
            objectStore.store("mia_stamp_cards",cards.toString());
    }

    /**
     * Searches the cached array, not the store, returning the first incomplete card in order, or
     * null.
     */
    public JSONObject getUncompleteCard() {
        JSONObject object;
        for (int i = 0; i < cards.length(); i++) {
            object = cards.optJSONObject(i);
            if (object!=null && object.optString("redeemed") != null && object.optString("redeemed").equalsIgnoreCase("0"))
                return object;
        }
        return null;
    }

    public void setCard(JSONObject toSet) {

        // Only the last card whose uniqueid matches ignoring case is removed, then toSet is
        // appended, so a replaced card moves to the end; nothing is persisted until storeCards.
        int indexToRemove = -1;
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card != null
                    && card.optString("uniqueid") != null
                    && card.optString("uniqueid").equalsIgnoreCase(toSet.optString("uniqueid"))) {
                indexToRemove = i;
            }
        }

        if (indexToRemove != -1) {
            cards = JSONUtils.removeFromJSONArray(cards, indexToRemove);
        }
        cards.put(toSet);
    }

    public boolean hasUncompletedCards() {
        return (getUncompleteCard() != null);
    }

    public JSONObject initializeNewCard(int stamps_count, String standard_stamp,JSONArray custom_stamps) {
        JSONObject card = new JSONObject();
        try {
            card.put("redeemed", 0);
            card.put("saved_date", 0);
            card.put("used_date", 0);
            card.put("uniqueid", "" + System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray unlocked_items = new JSONArray();
        for (int i = 0; i < stamps_count; i++) {
            JSONObject item = new JSONObject();
            String cell_identifier = null;
            try {
                // For stamp index i, the last custom entry whose tag truncates to i and has a
                // non-empty cell_identifier wins; e.g. stamps_count 3 with
                // [{"tag":"1.0","cell_identifier":"gold"}] yields standard, gold, standard. A null
                // list, null entry or unparsable tag sends that stamp to standard_stamp.
                for(int c = 0;c<custom_stamps.length();c++) {
                    JSONObject card_custom_cell = custom_stamps.optJSONObject(c);
                    int tag = (int)Float.parseFloat(card_custom_cell.optString("tag"));
                    if(i==tag){
                        String identifier = card_custom_cell.optString("cell_identifier");
                        if(identifier!=null && identifier.length()>0){
                            cell_identifier = identifier;
                        }
                    }
                }
                if(cell_identifier==null){
                    //fallback to default
                    throw new Exception();
                }
            } catch (Exception e) {
                cell_identifier = standard_stamp;
            }
            try {
                item.put("cell_identifier", cell_identifier);
                item.put("data", new JSONObject());
                item.put("unlock_date", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            unlocked_items.put(item);
        }
        try {
            card.put("unlocked_items", unlocked_items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cards.put(card);
        storeCards();
        return card;
    }
}
