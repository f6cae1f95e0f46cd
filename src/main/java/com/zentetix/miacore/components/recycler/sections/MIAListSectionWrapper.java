/*
 * Turns a raw JSON response into the flat entry list, placed under "data", that the recycler
 * renders. The "header", "cell" and "footer" blocks of the configuration's "args" each hold
 * "selectors" and "templates". In flat mode, one header, the matched cells and one footer are
 * built from the whole response. In multisection mode, each object in the array at "source" adds
 * its own header, cells and footer, in that order. Matched entries carry their template under
 * "attributeset" and a "from" tag naming the block. getAdaptedData is the entry point and returns
 * the input unchanged when nothing could be built.
 */
package com.zentetix.miacore.components.recycler.sections;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zentetix.miacore.components.recycler.MIALoadMoreComponent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAListSectionWrapper {


    private JSONObject configuration = null;
    /**
     * This counter lives as long as the instance and is never reset, so numbering continues across
     * getAdaptedData calls; for example, if the first call stamps a header 1 and a footer 2, the
     * next call starts at 3.
     */
    private int currentUniqueId = 1;

    public MIAListSectionWrapper(JSONObject cfg) {
        this.configuration = cfg;
    }

    /**
     * Numbers, or numeric text above zero, mean true (1 or "0.5"); otherwise the text "true" in
     * any letter case means true. A missing "args" or key, "0", or any other text gives false.
     */
    private boolean hasMultisections() {
        boolean has_multisection = false;
        Object obj;
        try {
            obj = configuration.optJSONObject("args").opt("has_multisection");
            if (obj == null) return has_multisection;
        } catch (Exception e) {
            return has_multisection;
        }

        try {
            has_multisection = Float.parseFloat(obj.toString()) > 0;
        } catch (Exception e) {
            try {
                has_multisection = obj.toString().equalsIgnoreCase("true");
            } catch (Exception eb) {
            }
        }
        return has_multisection;
    }


    /**
     * Exceptions from either adapter are swallowed and leave model null. A null or empty model
     * returns the input object itself. A non-empty model returns a new object holding only "data",
     * so the response's other top-level keys are dropped.
     */
    public JSONObject getAdaptedData(JSONObject data) {

        JSONArray model = null;
        JSONObject adaptedData;

        if (hasMultisections()) {

            try {
                model = this.adaptSectionedData(data);
            } catch (Throwable E) {
            }

        } else {

            try {
                model = this.adaptNotSectionedData(data);
            } catch (Throwable e2) {
            }

        }

        try {
            // For example, multisection data whose source key is absent yields an empty array, and
            // the original response is passed through untouched.
            if (model != null && model.length() != 0 ) {
                adaptedData = new JSONObject();
                adaptedData.put("data", model);
            } else {
                adaptedData = data;
            }
        } catch (Throwable e) {
            adaptedData = null;
        }

        return adaptedData;
    }


    /**
     * org.json's optString gives "" for a missing "source" key; null comes back only when "args"
     * itself is missing and the caught NullPointerException skips the assignment.
     */
    private String getListSource() {

        String source = null;

        try {
            source = configuration.optJSONObject("args").optString("source");
        } catch (Exception e) {
        }

        return source;
    }

    /**
     * All three blocks read from the top-level response. A configuration without "args" throws
     * here, and getAdaptedData catches that and treats it as no model.
     */
    private JSONArray adaptNotSectionedData(JSONObject data) {

        ArrayList<JSONObject> model = new ArrayList<>();

        // ########## HEADER ##########
        JSONArray hAdapted = this.adaptHF(data, configuration.optJSONObject("args").optJSONObject("header"), "header");
        ArrayList<JSONObject> hListed = this.toList(hAdapted);
        // adaptHF and adaptC always return a non-null array, so toList yields a list here,
        // possibly an empty one.
        model.addAll(hListed);


        // ########## CELL ##########
        JSONArray cAdapted = this.adaptC(data, configuration.optJSONObject("args").optJSONObject("cell"), "cell");
        ArrayList<JSONObject> cListed = this.toList(cAdapted);
        model.addAll(cListed);


        // ########## FOOTER ##########
        JSONArray fAdapted = this.adaptHF(data, configuration.optJSONObject("args").optJSONObject("footer"), "footer");
        ArrayList<JSONObject> fListed = this.toList(fAdapted);
        model.addAll(fListed);


        // When nothing could be adapted, fall back to the raw list found at the configured source
        if (model.size() == 0) {
            try {
                // A missing source key gives a null list, and toArray then returns null, which
                // getAdaptedData treats as no model.
                model = this.toList(data.optJSONArray(this.getListSource()));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // A null list from the fallback becomes a null array, which getAdaptedData treats as no
        // model.
        return this.toArray(model);
    }

    private JSONArray adaptSectionedData(JSONObject data) {


        // Empty input gives an empty array, so getAdaptedData returns the input as it is.
        if (data == null || data.length() == 0) {
            return new JSONArray();
        }

        ArrayList<JSONObject> model = new ArrayList<>();

        String source = this.getListSource();
        // The source value may already be an array, or it may be JSON text. Text is parsed with
        // Gson and each element is re-parsed into an org.json object, because the rest of the
        // class works on org.json. Text that is not an array, or an element that is not an object,
        // throws past this method to getAdaptedData.
        Object arrayObject = data.opt(source);
        JSONArray listedArray = null;
        if (arrayObject != null && arrayObject instanceof JSONArray) {
            listedArray = (JSONArray) arrayObject;
        } else if (arrayObject != null && arrayObject instanceof String) {

            String arrayString = arrayObject.toString();

            listedArray = new JSONArray();
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(arrayString).getAsJsonArray();


            for (int i = 0; i < array.size(); i++) {

                try {
                    String objString = array.get(i).getAsJsonObject().toString();
                    JSONObject jsonObject = new JSONObject(objString);
                    listedArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        if (listedArray != null && listedArray.length() != 0) {

            // Sections are appended one after another, so two sections give H1, the cells of
            // section 1, F1, H2, the cells of section 2, F2. Entries that are not objects are
            // skipped.
            for (int i = 0; i < listedArray.length(); i++) {

                JSONObject item = listedArray.optJSONObject(i);

                if (item != null) {

                    // ########## HEADER ##########
                    JSONArray adaptedHeader = this.adaptHF(item, configuration.optJSONObject("args").optJSONObject("header"), "header");
                    ArrayList<JSONObject> listAdaptedHeader = this.toList(adaptedHeader);
                    model.addAll(listAdaptedHeader);


                    // ########## CELL ##########
                    JSONArray adaptedCell = this.adaptC(item, configuration.optJSONObject("args").optJSONObject("cell"), "cell");
                    ArrayList<JSONObject> listAdaptedCell = this.toList(adaptedCell);
                    model.addAll(listAdaptedCell);

                    // ########## FOOTER ##########
                    JSONArray adaptedFooter = this.adaptHF(item, configuration.optJSONObject("args").optJSONObject("footer"), "footer");
                    ArrayList<JSONObject> listAdaptedFooter = this.toList(adaptedFooter);
                    model.addAll(listAdaptedFooter);
                }
            }

            // ########## FINAL TRANSFORMATION OF THE LIST##########
            return this.toArray(model);

        } else {
            return new JSONArray();
        }
    }

    /**
     * Walks the selectors in order and emits at most one entry. A selector matches when the data's
     * value at its "field" equals its "expression", ignoring case. Because optString turns missing
     * keys into "", a selector with only an "id" compares "" with "" and matches any data, which
     * makes it a catch-all.
     */
    private JSONArray adaptHF(JSONObject dataToAdapt, JSONObject global, String reference) {

        JSONArray model = new JSONArray();

        if (global != null) {

            JSONArray selectors = global.optJSONArray("selectors");
            JSONArray templates = global.optJSONArray("templates");

            if (selectors != null) {

                for (int j = 0; j < selectors.length(); j++) {

                    if (selectors.optJSONObject(j) != null) {

                        JSONObject item = new JSONObject();
                        String id = selectors.optJSONObject(j).optString("id");
                        String field = selectors.optJSONObject(j).optString("field");
                        String expression = selectors.optJSONObject(j).optString("expression");

                        if (
                                (id != null && field == null && expression == null)
                                        ||
                                        (
                                                id != null
                                                        &&
                                                        field != null
                                                        &&
                                                        expression != null
                                                        &&
                                                        dataToAdapt.optString(field) != null
                                                        &&
                                                        dataToAdapt.optString(field).equalsIgnoreCase(expression))
                                ) {


                            for (int k = 0; k < templates.length(); k++) {

                                if (
                                        templates.optJSONObject(k) != null
                                                && templates.optJSONObject(k).optString("id") != null
                                                && templates.optJSONObject(k).optString("id").equalsIgnoreCase(id)
                                        ) {

                                    try {
                                        // The template loop does not stop at the first id match,
                                        // so a later template with the same id replaces this
                                        // "attributeset".
                                        item.put("attributeset", templates.optJSONObject(k));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (templates.optJSONObject(k).optJSONArray("bindings") != null) {

                                        // Each binding copies the data's value at the binding's
                                        // "field" into the same key on the entry; a field missing
                                        // from the data is copied as "".
                                        for (int y = 0; y < templates.optJSONObject(k).optJSONArray("bindings").length(); y++) {

                                            if (templates.optJSONObject(k).optJSONArray("bindings").optJSONObject(y) != null) {

                                                String key = templates.optJSONObject(k).optJSONArray("bindings").optJSONObject(y).optString("field");
                                                String val = dataToAdapt.optString(templates.optJSONObject(k).optJSONArray("bindings").optJSONObject(y).optString("field"));
                                                if (key!=null & val!=null) {
                                                    try {
                                                        item.put(key, val);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                            }
                                        }

                                        try {
                                            // A "uniqueid" copied in through a binding is kept;
                                            // otherwise the counter supplies one. The counter
                                            // advances either way, so after a header keeps its
                                            // bound id the footer still gets 2, not 1. This
                                            // stamping happens only for templates that have
                                            // bindings.
                                            if (!item.has("uniqueid")) {
                                                item.put("uniqueid", "" + currentUniqueId);
                                            }

                                            item.put("from", reference);
                                            currentUniqueId++;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }

                        }

                        // The entry is non-empty only if some template matched; the break then
                        // stops later selectors from adding a second header or footer.
                        if (item.length() > 0) {
                            model.put(item);
                            break;
                        }

                    }

                }
            }
        }

        return model;
    }


    /**
     * Each selector names a "source" key whose value, an array or JSON array text, lists cells.
     * Each cell is tested against that selector's "rules" in order. The first rule whose field
     * value equals its expression, ignoring case, and that has a template with the same id yields
     * one merged cell. Cells that match no rule are dropped. Unlike adaptHF, every selector can
     * add cells.
     */
    private JSONArray adaptC(JSONObject dataToAdapt, JSONObject global, String reference) {

        JSONArray model = new JSONArray();

        if (global != null) {

            JSONArray selectors = global.optJSONArray("selectors");
            JSONArray templates = global.optJSONArray("templates");

            if (selectors != null) {

                for (int j = 0; j < selectors.length(); j++) {

                    if (selectors.optJSONObject(j) != null && selectors.optJSONObject(j).optJSONArray("rules") != null && selectors.optJSONObject(j).optString("source") != null) {

                        // ###### Takes source for C  ######
                        String key = selectors.optJSONObject(j).optString("source");
                        // Null data gives a null value, which skips the selector and leaves no
                        // cells.
                        Object val = dataToAdapt == null ? null : dataToAdapt.opt(key);


                        if (val != null) {

                            JSONArray itemsSection = null;

                            if (val instanceof JSONArray) {
                                itemsSection = (JSONArray) val;
                            } else {
                                try {
                                    // A non-array value is parsed from its text; JSON array text
                                    // such as a stored string yields the cells, while text that
                                    // does not parse, such as a number, yields no cells.
                                    itemsSection = new JSONArray(val.toString());
                                } catch (JSONException e) {
                                    itemsSection = new JSONArray();
                                }
                            }

                            for (int x = 0; x < itemsSection.length(); x++) {

                                if (itemsSection.optJSONObject(x) != null) {


                                    for (int y = 0; y < selectors.optJSONObject(j).optJSONArray("rules").length(); y++) {

                                        if (selectors.optJSONObject(j).optJSONArray("rules").optJSONObject(y) != null) {

                                            String id = selectors.optJSONObject(j).optJSONArray("rules").optJSONObject(y).optString("id");
                                            String field = selectors.optJSONObject(j).optJSONArray("rules").optJSONObject(y).optString("field");
                                            String expression = selectors.optJSONObject(j).optJSONArray("rules").optJSONObject(y).optString("expression");

                                            // A rule with an empty field and expression compares
                                            // "" with "" and so matches every cell; placed last,
                                            // it acts as the default template.
                                            if (
                                                    itemsSection.optJSONObject(x).optString(field) != null
                                                            && id != null
                                                            && field != null
                                                            && expression != null
                                                            && itemsSection.optJSONObject(x).optString(field) != null
                                                            && itemsSection.optJSONObject(x).optString(field).equalsIgnoreCase(expression)
                                                    ) {

                                                for (int k = 0; k < templates.length(); k++) {

                                                    if (
                                                            templates.optJSONObject(k) != null
                                                                    && templates.optJSONObject(k).optString("id") != null
                                                                    && templates.optJSONObject(k).optString("id").equalsIgnoreCase(id)
                                                            ) {

                                                        // ########## ADDING CELL TO RESULT ARRAY ##########
                                                        JSONObject item = this.createEnhancedObject(itemsSection.optJSONObject(x), templates.optJSONObject(k), reference);
                                                        if (item.length() > 0)
                                                            model.put(item);


                                                        // Breaking the cycle avoiding the creation of duplicates items
                                                        k = templates.length();
                                                        // Together with the assignment to k above, this
                                                        // pushes both inner loops past their ends, so the
                                                        // next pass moves on to the next cell.
                                                        y = selectors.optJSONObject(j).optJSONArray("rules").length();

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        return model;
    }


    /**
     * @param item      the cell's data model
     * @param template  the cell's template model
     * @param reference where the item comes from: header, cell, footer
     * @return the merge model between the two params
     */
    private JSONObject createEnhancedObject(JSONObject item, JSONObject template, String reference) {

        JSONObject retObject = new JSONObject();

        // handling footer
        if (item.optString("uniqueid") != null && item.optString("uniqueid").equalsIgnoreCase(MIALoadMoreComponent.unique_id)) {

            // An entry whose "uniqueid" is the load-more id is copied as it is, with no template,
            // and tagged "footer"; MIARecyclerViewLayoutManager checks that same id to give it the
            // full row.
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val = item.opt(key);

                try {
                    retObject.put(key, val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                retObject.put("from", "footer");
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        // handling all other cases
        else {

            // adding the template
            try {
                // The template is stored first, so an item field named "attributeset" would
                // overwrite it. "from" is written last, so it always wins over any "from" field
                // the item carries.
                retObject.put("attributeset", template);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // adding the other fields of the model (c1, c2..)
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val = item.opt(key);

                try {
                    retObject.put(key, val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // adding the reference
            try {
                retObject.put("from", reference);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return retObject;
    }


    /**
     * A null array stays null, so callers can tell "no source" from "empty". Elements that are not
     * objects become null entries, because optJSONObject returns null for them.
     */
    private ArrayList<JSONObject> toList(JSONArray array) {

        ArrayList<JSONObject> list;
        if (array == null) {
            list = null;
        } else if (array.length() == 0) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optJSONObject(i));
            }
        }
        return list;
    }

    /**
     * Mirrors toList: a null list becomes a null array, and an empty list becomes an empty array.
     */
    private JSONArray toArray(ArrayList<JSONObject> list) {

        JSONArray array;
        if (list == null) {
            array = null;
        } else if (list.size() == 0) {
            array = new JSONArray();
        } else {
            array = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                array.put(list.get(i));
            }
        }
        return array;
    }
}
