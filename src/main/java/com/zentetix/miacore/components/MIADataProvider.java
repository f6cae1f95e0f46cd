package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.core.UrlsFactory;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Cell;
import com.zentetix.miacore.provider.factories.HeaderFooter;
import com.zentetix.miacore.utils.StringUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the items of a data model ({"data": [items]}) to cell views. Each item is drawn by a
 * template (a cell, or a header/footer when headerFooter is set) and bound by a descriptor, a list
 * of {field, target, type, format, args}: the value of the item's field goes to the view tagged
 * target (or, failing that, with that id name). Templates and descriptors come from the bindings ({name, template, descriptor}, the one
 * named by the item's "binder_name", else the first) or from a list data extractor.
 * Items with uniqueid "456123" (list header) and "321654" (load more) are drawn by the data
 * providers set for them.
 */
public class MIADataProvider {

    /**
     * Matched without case against an item's "uniqueid", and only used when the matching provider
     * is set.
     */
    private static final String HEADER_UNIQUE_ID = "456123";
    private static final String LOAD_MORE_UNIQUE_ID = "321654";

    private Context context;
    private JSONObject model;
    private JSONArray bindings;
    private JSONObject component;
    private JSONObject rules;
    private MIAListDataExtractor dataExtractor;
    private boolean headerFooter;

    /**
     * These draw their single item as their own position 0.
     */
    private MIADataProvider listHeaderDataProvider;
    private MIADataProvider loadMoreDataProvider;

    public MIADataProvider(Context context, JSONObject model, JSONArray bindings, JSONObject component, JSONObject rules, boolean headerFooter) {
        this.context = context;
        this.model = model;
        this.bindings = bindings;
        this.component = component;
        this.rules = rules;
        this.headerFooter = headerFooter;
    }

    public MIADataProvider(Context context, JSONObject model, JSONObject component, MIAListDataExtractor dataExtractor, boolean headerFooter) {
        // With no bindings and no rules, templates, descriptors and styles all come from the
        // extractor.
        this(context, model, null, component, null, headerFooter);
        this.dataExtractor = dataExtractor;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Activity activity) {
        this.context = activity;
    }

    public JSONObject getModel() {
        return model;
    }

    public void setModel(JSONObject model) {
        this.model = model;
    }

    public void setComponent(JSONObject component) {
        this.component = component;
    }

    public void setListHeaderDataProvider(MIADataProvider listHeaderDataProvider) {
        this.listHeaderDataProvider = listHeaderDataProvider;
    }

    public void setLoadMoreDataProvider(MIADataProvider loadMoreDataProvider) {
        this.loadMoreDataProvider = loadMoreDataProvider;
    }

    public JSONObject getDataByPosition(int position) {
        // A missing model or "data" gives null, the same as a position out of range.
        if (model == null || model.optJSONArray("data") == null) return null;
        return model.optJSONArray("data").optJSONObject(position);
    }

    /**
     * Stable id of the item: its "uniqueid" (else its position) turned into a number.
     */
    public long getItemId(int position) {
        JSONObject item = getDataByPosition(position);
        // uniqueid "42" gives 42 and "abc" gives a hash. Without a uniqueid, position 3 gives 3.
        if (item != null && item.has("uniqueid")) return transformStringId(item.optString("uniqueid"));
        return transformStringId("" + position);
    }

    /**
     * Turns a string id into a long: numeric ids keep their value, others are hashed.
     */
    public long transformStringId(String id) {
        if (id == null) return 0;
        try {
            // Long.parseLong also accepts a sign, so "-5" gives -5.
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            // The same string always gives the same number, so ids stay stable across rebinds.
            // Overflow simply wraps.
            long hash = 1125899906842597L;
            for (int i = 0; i < id.length(); i++) {
                hash = 31 * hash + id.charAt(i);
            }
            return hash;
        }
    }

    /**
     * The provider that draws the item at position: the list header's or load more's for their
     * items, else this one.
     */
    private MIADataProvider delegateFor(int position) {
        JSONObject item = getDataByPosition(position);
        if (item != null) {
            // When the matching provider is not set, the item is drawn by this provider like any
            // other.
            if (HEADER_UNIQUE_ID.equalsIgnoreCase(item.optString("uniqueid")) && listHeaderDataProvider != null) return listHeaderDataProvider;
            if (LOAD_MORE_UNIQUE_ID.equalsIgnoreCase(item.optString("uniqueid")) && loadMoreDataProvider != null) return loadMoreDataProvider;
        }
        return this;
    }

    private JSONObject getBinder(JSONObject item) {
        if (bindings == null || bindings.length() == 0) return null;
        // binder_name is compared without case. No match, like no name, falls back to the first
        // binding.
        if (item != null && item.optString("binder_name").length() > 0) {
            for (int i = 0; i < bindings.length(); i++) {
                JSONObject binder = bindings.optJSONObject(i);
                if (binder != null && binder.optString("name").equalsIgnoreCase(item.optString("binder_name"))) return binder;
            }
        }
        return bindings.optJSONObject(0);
    }

    /**
     * Template name of the item at position ("" when none).
     */
    public String getItemViewTemplate(int position) {
        MIADataProvider delegate = delegateFor(position);
        // The delegate is asked for position 0, so its model must hold the special item first.
        if (delegate != this) return delegate.getItemViewTemplate(0);

        JSONObject item = getDataByPosition(position);
        // An extractor takes precedence over the bindings.
        if (dataExtractor != null) return dataExtractor.getTemplateName(item);
        JSONObject binder = getBinder(item);
        return binder != null ? binder.optString("template") : "";
    }

    private JSONArray getDescriptor(JSONObject item) {
        if (dataExtractor != null) return dataExtractor.getBindings(item);
        JSONObject binder = getBinder(item);
        // An empty descriptor binds no fields, but the styles are still applied.
        return binder != null && binder.optJSONArray("descriptor") != null ? binder.optJSONArray("descriptor") : new JSONArray();
    }

    /**
     * Layout resource of the item at position, from the cell or the header/footer provider (the
     * other one when the first does not know the template).
     */
    public int getItemViewType(int position) {
        MIADataProvider delegate = delegateFor(position);
        if (delegate != this) return delegate.getItemViewType(0);

        String template = getItemViewTemplate(position);
        int res;
        // headerFooter only decides which factory is tried first. 0 from both means no layout is
        // known for the template.
        if (headerFooter) {
            res = Factory.of(HeaderFooter.class).getResource(template);
            if (res == 0) res = Factory.of(Cell.class).getResource(template);
        } else {
            res = Factory.of(Cell.class).getResource(template);
            if (res == 0) res = Factory.of(HeaderFooter.class).getResource(template);
        }
        return res;
    }

    /**
     * Binds the item at position to view through its descriptor, then applies its styles.
     */
    public void bindViewHolder(View view, int position) {
        MIADataProvider delegate = delegateFor(position);
        if (delegate != this) {
            delegate.bindViewHolder(view, 0);
            return;
        }

        JSONObject item = getDataByPosition(position);
        // A null view or item gets neither fields nor styles.
        if (view == null || item == null) return;

        JSONArray descriptor = getDescriptor(item);
        for (int i = 0; i < descriptor.length(); i++) {
            JSONObject d = descriptor.optJSONObject(i);
            if (d != null) {
                try {
                    // One failing field must not stop the others from binding.
                    bindField(view, item, d);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // An extractor's per-item styles replace the shared rules.
        JSONObject styles = dataExtractor != null ? dataExtractor.getStyles(item) : rules;
        if (styles != null) {
            Iterator<String> keys = styles.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The key "#" styles the cell's root view. Any other key is a view tag.
                View target = key.equals("#") ? view : view.findViewWithTag(key);
                if (target != null && styles.optJSONObject(key) != null) {
                    MIAStyler.bindStyle(context, target, styles.optJSONObject(key));
                }
            }
        }
    }

    private void bindField(View view, JSONObject item, JSONObject d) {
        View target = view.findViewWithTag(d.optString("target"));
        // Templates that name their views by id rather than by tag (e.g. "label1", "imageView")
        if (target == null) target = view.findViewById(context.getResources().getIdentifier(d.optString("target"), "id", context.getPackageName()));
        if (target == null) return;

        String field = d.optString("field");
        String type = d.optString("type");
        JSONObject args = d.optJSONObject("args") != null ? d.optJSONObject("args") : new JSONObject();

        Object raw = null;
        if (field.length() > 0) {
            // Fields that MIASquid recognises are read through it instead of from the item.
            if (MIASquid.isSquid(field)) raw = MIASquid.get(context, field);
            else raw = getValue(item, field);
        }

        String value;
        // An absent field and JSON null both give "", so the "default" argument can apply.
        if (raw == null || raw == JSONObject.NULL) value = "";
        else if (type.equalsIgnoreCase("number") && raw instanceof Number) {
            double n = ((Number) raw).doubleValue();
            // 3.0 shows as "3", while 3.5 stays "3.5".
            value = n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(n);
        }
        else value = raw.toString();

        // Only an empty value is replaced. "0" or "false" are kept.
        if (value.length() == 0 && args.has("default")) value = args.optString("default");

        // Any type starting with "image" loads into a MIAImageView and skips formatting and text.
        if (type.toLowerCase().startsWith("image")) {
            if (target instanceof MIAImageView && value.length() > 0) {
                // The CDN URL is sized to the view, whose width and height are 0 before layout.
                String url = type.equalsIgnoreCase("image_cdn") ? UrlsFactory.getCdnUrl(value, target.getWidth(), target.getHeight()) : value;
                ((MIAImageView) target).loadImage(url, true);
            }
            return;
        }

        String format = d.optString("format");
        if (format.length() > 0) {
            // localize 1 replaces the format with its localized string before use.
            if (args.optInt("localize") == 1) format = StringUtils.localizeRaw(context, format);
            // A format without "%" is ignored. For example, "%s km" with "12" gives "12 km".
            if (format.contains("%")) {
                try {
                    value = String.format(format, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (target instanceof TextView) {
            // "html" renders markup. Other types set plain text, and non-TextView targets get no
            // text.
            if (type.equalsIgnoreCase("html")) ((TextView) target).setText(Html.fromHtml(value));
            else ((TextView) target).setText(value);
        }
    }

    /**
     * Reads field from item; "a.b" reads key b of the object under a.
     */
    private Object getValue(JSONObject item, String field) {
        // A key that literally contains a dot wins over reading it as a path.
        if (item.has(field)) return item.opt(field);
        Object current = item;
        for (String part : field.split("\\.")) {
            // Stops with null once a step is not an object, e.g. "price.amount" when price is a
            // number.
            if (!(current instanceof JSONObject)) return null;
            current = ((JSONObject) current).opt(part);
        }
        return current;
    }

    private MessageModel viewModelMessage(View view, int position, String trigger_event) {
        JSONObject extra = new JSONObject();
        try {
            JSONObject item = getDataByPosition(position);
            extra.put("data", item);
            if (dataExtractor != null) {
                // The styles are sent as an array holding one object.
                extra.put("styles", new JSONArray().put(dataExtractor.getStyles(item)));
            }
            extra.put("bindings", getDescriptor(item));
        } catch (JSONException e) {
            // A failed put still sends the message with whatever was filled in.
            e.printStackTrace();
        }
        return new MessageModel(view, extra, trigger_event);
    }

    /**
     * Asks the view model component uid to prepare view; returns the view to use, or null when
     * there is no view model.
     */
    public View createViewModel(View view, MIADispatcher dispatcher, String uid) {
        if (dispatcher == null || uid == null || view == null) return null;
        // Creation sends the first item as sample data. The view model works on this view in
        // place, so the same view is returned.
        dispatcher.dispatchMessage(uid, viewModelMessage(view, 0, "onCreateViewModel"));
        return view;
    }

    /**
     * Asks the view model component uid to bind the item at position to view.
     */
    public void bindViewModel(int position, View view, MIADispatcher dispatcher, String uid) {
        if (dispatcher == null || uid == null || view == null) return;
        dispatcher.dispatchMessage(uid, viewModelMessage(view, position, "onBindViewModel"));
    }
}
