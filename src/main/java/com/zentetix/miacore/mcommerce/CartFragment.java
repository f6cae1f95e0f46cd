/*
 * Shows an add-to-cart panel for one product. It downloads the product, fills a header, optional
 * size and color rows and a quantity stepper, then adds the chosen quantity to a shop cart. load
 * runs the request through TaskBuilder, keeps the parsed response in data and posts
 * onFragmentLoaded to the UI thread, which lays out the rows, sizes the panel and opens it. With
 * animations on, the panel slides up from below while an overlay fades in, and a tap on the
 * overlay area slides it back down; with animations off it sits inline with no overlay. The cart
 * session id and choices made in the choice-list screen are read from an ObjectStore under fixed
 * keys.
 */
package com.zentetix.miacore.mcommerce;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.controller.MIACartChoiceListActivity;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisFrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends Fragment {
    private View root;
    private ObjectAnimator animatorIn;
    private ObjectAnimator animatorOut;
    private ObjectAnimator colorIn;
    private ObjectAnimator colorOut;
    /**
     * Panel height in pixels, and also how far the panel is pushed down when closed, so a closed
     * panel sits just out of view. The translate animators copy this value when they are built, so
     * they must be rebuilt whenever it changes.
     */
    private float translationYQty;

    private CantTouchThisFrameLayout touchLockingLayout;
    private LinearLayout clickableLayout;
    private LinearLayout parentLayout;
    private LinearLayout panelLayout;
    private LinearLayout header;
    private LinearLayout size_container;
    private LinearLayout color_container;
    private LinearLayout stock_container;
    private LinearLayout add_to_cart_button;

    private TextView size_label_key;
    private TextView size_label_val;
    private TextView size_disclosure;
    private TextView color_label_val;
    private TextView color_label_key;
    private TextView color_disclosure;
    private TextView stock_label_key;
    private TextView stock_label_minus;
    private TextView stock_label_val;
    private TextView stock_label_plus;
    private TextView add_to_cart_icon;
    private TextView add_to_cart_text;

    /**
     * Product source handed in at creation. While it is non-null, onViewCreated triggers a load; a
     * successful download sets it back to null.
     */
    private Object bundle;
    private JSONObject component;
    private JSONObject rules;
    /**
     * Downloaded product JSON. It is null until a load succeeds and is reset to null at the start
     * of every load, and onFragmentLoaded does nothing while it is null.
     */
    private JSONObject data;

    /**
     * Chooses between the sliding overlay mode and the inline mode; it must be set before
     * onCreateView runs, because that method and onViewCreated branch on it.
     */
    private boolean supportsAnimations;

    /**
     * Configuration is kept in fields set through the setters rather than in the arguments Bundle,
     * which is left empty.
     */
    public static CartFragment newInstance(JSONObject component, JSONObject rules, Object bundle, boolean supportsAnimations) {
        Bundle args = new Bundle();
        CartFragment fragment = new CartFragment();
        fragment.setSupportsAnimations(supportsAnimations);
        fragment.setComponent(component);
        fragment.setRules(rules);
        fragment.setBundle(bundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.cart_fragment, null);

        // Full panel height is 100dp for the header plus 211dp for the rows (311dp in total),
        // converted to pixels by the screen density; at density 2.0 this gives 622 px.
        translationYQty = ((100 * getResources().getDisplayMetrics().density) + 211 * getResources().getDisplayMetrics().density);
        touchLockingLayout = (CantTouchThisFrameLayout) root.findViewById(R.id.touch_locking_layout);
        clickableLayout = (LinearLayout) root.findViewById(R.id.clickable_layout);
        parentLayout = (LinearLayout) root.findViewById(R.id.parent_layout);
        panelLayout = (LinearLayout) root.findViewById(R.id.panel_layout);

        header = (LinearLayout) root.findViewById(R.id.optionsCartHeaderId);
        size_container = (LinearLayout) root.findViewById(R.id.size_container);
        color_container = (LinearLayout) root.findViewById(R.id.color_container);
        stock_container = (LinearLayout) root.findViewById(R.id.stock_container);
        size_label_key = (TextView) root.findViewById(R.id.size_label_key);
        size_label_val = (TextView) root.findViewById(R.id.size_label_val);
        size_disclosure = (TextView) root.findViewById(R.id.size_disclosure);
        color_label_key = (TextView) root.findViewById(R.id.color_label_key);
        color_label_val = (TextView) root.findViewById(R.id.color_label_val);
        color_disclosure = (TextView) root.findViewById(R.id.color_disclosure);
        stock_label_key = (TextView) root.findViewById(R.id.stock_label_key);
        stock_label_minus = (TextView) root.findViewById(R.id.stock_label_minus);
        stock_label_val = (TextView) root.findViewById(R.id.stock_label_val);
        stock_label_plus = (TextView) root.findViewById(R.id.stock_label_plus);
        add_to_cart_button = (LinearLayout) root.findViewById(R.id.add_to_cart_button);
        add_to_cart_icon = (TextView) root.findViewById(R.id.add_to_cart_icon);
        add_to_cart_text = (TextView) root.findViewById(R.id.add_to_cart_text);

        // Initialize panel height
        panelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) translationYQty));

        // Tapping the area outside the panel closes it, but only once it is fully open, so a tap
        // during a running animation is ignored.
        clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpened()) {
                    close();
                }
            }
        });

        // Swallows clicks so they don't reach the dismissing layout behind
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // These labels show icon glyphs, so they need the icon font instead of the default
        // typeface.
        size_disclosure.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        color_disclosure.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        stock_label_minus.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        stock_label_plus.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        add_to_cart_icon.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));

        color_label_val.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), Color.RED, Color.RED, Color.RED, 1f, (int) (16 * getResources().getDisplayMetrics().density), 0f));
        stock_label_minus.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), Color.WHITE, Color.WHITE, 0xFFEFFFEF, 1f, (int) (16 * getResources().getDisplayMetrics().density), 0f));
        stock_label_plus.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), Color.WHITE, Color.WHITE, 0xFFEFFFEF, 1f, (int) (16 * getResources().getDisplayMetrics().density), 0f));
        add_to_cart_button.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), 0xFFFDA400, 0xFFEC9300, 0x00000000, 1f, (int) (2 * getResources().getDisplayMetrics().density), 0f));

        // The store is created here and not in a constructor because it needs a Context; addToCart
        // and onResume both rely on it existing.
        objectStore = new ObjectStore(getContext());

        // In overlay mode the panel starts pushed down with the overlay transparent. In inline
        // mode the overlay and outside tap area are hidden so only the panel shows.
        if (supportsAnimations) {
            onClosed();
        } else {
            root.findViewById(R.id.touch_locking_layout).setVisibility(View.GONE);
            root.findViewById(R.id.clickable_layout).setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The animators are built after the view exists because they target views found in
        // onCreateView and read translationYQty.
        if (supportsAnimations) {
            buildTranslateAnimations();
            buildColorAnimations();
        }
        // A non-null bundle means no product has been loaded yet; load sets it to null after a
        // successful download, so this does not fetch twice.
        if (bundle != null) {
            load(component, rules, bundle);
        }
    }

    /**
     * Slide in moves the panel from translationYQty down to 0, and slide out does the reverse.
     * Each runs for 400 ms after a 100 ms delay, the same timing as the overlay fades, so both
     * move together.
     */
    private void buildTranslateAnimations() {
        animatorIn = ObjectAnimator.ofFloat(parentLayout, "translationY", translationYQty, 0);
        animatorIn.setInterpolator(new FastOutSlowInInterpolator());
        animatorIn.setDuration(400L);
        animatorIn.setStartDelay(100L);
        animatorIn.addListener(listenerIn);
        animatorOut = ObjectAnimator.ofFloat(parentLayout, "translationY", 0, translationYQty);
        animatorOut.setInterpolator(new FastOutSlowInInterpolator());
        animatorOut.setDuration(400L);
        animatorOut.setStartDelay(100L);
        animatorOut.addListener(listenerOut);
    }

    /**
     * The overlay fades between alpha 0 and 1 with the same timing as the slides. It has no
     * listener, so the slide animators alone decide visibility and the end state.
     */
    private void buildColorAnimations() {
        colorIn = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", 0, 1);
        colorIn.setInterpolator(new FastOutSlowInInterpolator());
        colorIn.setDuration(400L);
        colorIn.setStartDelay(100L);
        colorOut = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", 1, 0);
        colorOut.setInterpolator(new FastOutSlowInInterpolator());
        colorOut.setDuration(400L);
        colorOut.setStartDelay(100L);
    }

    /**
     * On start, the overlay, tap area and panel are made visible so the slide is seen. On end,
     * onOpened snaps the panel to its final values. A cancelled animation does nothing here, which
     * leaves the views wherever the cancel stopped them.
     */
    private Animator.AnimatorListener listenerIn = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            clickableLayout.setVisibility(View.VISIBLE);
            touchLockingLayout.setVisibility(View.VISIBLE);
            parentLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            onOpened();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Views are hidden only when the slide out ends. onClosed then puts the panel back at full
     * translation and the overlay at alpha 0, ready for the next open.
     */
    private Animator.AnimatorListener listenerOut = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            clickableLayout.setVisibility(View.GONE);
            touchLockingLayout.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);
            onClosed();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Looks up the platform's "navigation_bar_height" dimension by name and returns it in pixels,
     * or 0 when the platform defines no such resource.
     */
    private int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * Runs on the UI thread after a successful download. It builds every row from data, works out
     * the panel height from the rows that are shown, rebuilds the animators for that height and
     * opens the panel.
     */
    public void onFragmentLoaded() {
        if (data != null) {
            // The data provider expects a model shaped like {"data":[item]}, so the single product
            // is wrapped and bound to the header as position 0, using the bindings from
            // component.args when they exist.
            JSONObject model = new JSONObject();
            JSONArray items = new JSONArray();
            try {
                items.put(data);
                model.put("data", items);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            MIADataProvider miaDataProvider = new MIADataProvider(getActivity(),
                                                                  model,
                                                                  component != null && component.optJSONObject("args") != null ? component.optJSONObject("args").optJSONArray("bindings") : null,
                                                                  component,
                                                                  rules,
                                                                  false);
            miaDataProvider.bindViewHolder(header, 0);

            // These casts need the stored values to be ArrayList instances, or null when the key
            // is missing; any other type throws ClassCastException. They are then converted to
            // JSONArray for easier access.
            final ArrayList<String> sizes_m = (ArrayList) data.opt("sizes");
            final ArrayList<LinkedTreeMap<String, Object>> colors_m = (ArrayList) data.opt("colors");
            final ArrayList<LinkedTreeMap<String, Object>> stocks_m = (ArrayList) data.opt("stock");

            final JSONArray sizes = convertStrArray(sizes_m);
            final JSONArray colors = convertMapArray(colors_m);
            final JSONArray stocks = convertMapArray(stocks_m);

            // The height starts again from the full 311dp each time so that repeated loads do not
            // subtract twice. Each hidden part then removes its own height: the header 100dp, and
            // the size and color rows 49dp each.
            translationYQty = ((100 * getResources().getDisplayMetrics().density) + 211 * getResources().getDisplayMetrics().density);
            float newTranslationQty = translationYQty;

            if (component == null) {
                header.setVisibility(View.GONE);
                newTranslationQty -= (100 * getResources().getDisplayMetrics().density);
            } else {
                header.setVisibility(View.VISIBLE);
            }

            // The first size is preselected. Tapping the row opens the choice list with every size
            // sent as a JSON string; the choice comes back through onResume.
            if (sizes != null && sizes.length() != 0) {
                root.findViewById(R.id.separator1).setVisibility(View.VISIBLE);
                size_container.setVisibility(View.VISIBLE);
                size_label_val.setText(sizes.optString(0));
                size_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), MIACartChoiceListActivity.class);
                        Utils.copyBundleValue("isChild", true, intent);
                        Utils.copyBundleValue("values", sizes.toString(), intent);
                        Utils.copyBundleValue("type", "sizes", intent);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                    }
                });
            } else {
                // Example: with no header, no sizes and the color option off, the height is 311 -
                // 100 - 49 - 49 = 113dp, or 226 px at density 2.0.
                newTranslationQty -= (49 * getResources().getDisplayMetrics().density);
                size_container.setVisibility(View.GONE);
                root.findViewById(R.id.separator1).setVisibility(View.GONE);
            }

            // The color row appears only when the app constant is "YES", in any letter case. Its
            // picker opens only in inline mode, and onResume applies a returned color only in that
            // mode as well.
            if (IPConstants.hasKeySafely("app_std_add_selected_color_cart_option") && IPConstants.getKeySafely("app_std_add_selected_color_cart_option").equalsIgnoreCase("YES")) {
                color_container.setVisibility(View.VISIBLE);
                color_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!supportsAnimations) {
                            Intent intent = new Intent(getActivity(), MIACartChoiceListActivity.class);
                            Utils.copyBundleValue("isChild", true, intent);
                            Utils.copyBundleValue("values", colors.toString(), intent);
                            Utils.copyBundleValue("type", "colors", intent);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                        }
                    }
                });
                root.findViewById(R.id.separator2).setVisibility(View.VISIBLE);

                // The swatch takes its fill from the product's color_code, replacing the default
                // red set in onCreateView.
                int color = ColorParser.parseColor(data.optString("color_code"));
                color_label_val.setBackgroundDrawable(Utils.getCustomDrawable(getContext(),
                        color,
                        color,
                        0xFFEFFFEF,
                        1f,
                        (int) (16 * getResources().getDisplayMetrics().density),
                        0f));
            } else {
                newTranslationQty -= (49 * getResources().getDisplayMetrics().density);
                color_container.setVisibility(View.GONE);
                root.findViewById(R.id.separator2).setVisibility(View.GONE);
            }

            // The stock entry is chosen by the preselected size. The loop has no break, so the
            // last entry whose "size" matches wins, and with no sizes it matches an empty "size".
            // If stocks exist but none matches, the entry stays null and the stepper buttons get
            // no listeners.
            JSONObject currentSizeStock = null;

            if (stocks != null && stocks.length() > 0) {
                for (int i = 0; i < stocks.length(); ++i) {
                    if (stocks.optJSONObject(i) != null &&
                        stocks.optJSONObject(i).optString("size") != null &&
                        stocks.optJSONObject(i).optString("size").equalsIgnoreCase(sizes != null ? sizes.optString(0) : "")) {
                        currentSizeStock = stocks.optJSONObject(i);
                    }
                }
            } else {
                // With no stock list at all, the quantity is treated as unlimited:
                // Integer.MAX_VALUE as a string. Once parsed as a float and cast back, it still
                // gives Integer.MAX_VALUE.
                currentSizeStock = new JSONObject();
                try {
                    currentSizeStock.put("qty", "2147483647");
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            root.findViewById(R.id.separator3).setVisibility(View.VISIBLE);
            stock_container.setVisibility(View.VISIBLE);
            // Every load resets the quantity to 1 whatever was picked before.
            stock_label_val.setText("1");

            if (currentSizeStock != null) {
                // qty is read as a float and cut to an int, so "3.0" gives 3. A missing or
                // non-numeric qty makes parseFloat throw.
                final int max = (int) Float.parseFloat(currentSizeStock.optString("qty"));

                stock_label_minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Minus stops at 1, so from "1" it stays at 1.
                        int val = Math.max(1, Integer.parseInt(stock_label_val.getText().toString()) - 1);
                        stock_label_val.setText(val + "");
                    }
                });

                stock_label_plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int val = Integer.parseInt(stock_label_val.getText().toString());
                        // Plus stops at the stock maximum: with max 3, pressing at "3" keeps "3".
                        val = Math.min(max, val + 1);
                        stock_label_val.setText(val + "");
                    }
                });
            }

            add_to_cart_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToCart();
                }
            });

            // The panel's height and the closed translation are set to the same value, so a closed
            // panel hides exactly its own height.
            translationYQty = newTranslationQty;
            panelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) translationYQty));

            // Running animators are cancelled before they are replaced, because the old ones were
            // built for the previous height.
            stopInAnimations();
            stopOutAnimations();
            if (supportsAnimations) {
                buildTranslateAnimations();
                buildColorAnimations();
            }

            // isReady always returns true, so a loaded product always asks to open; forceOpen
            // still does nothing in inline mode.
            if (isReady()) {
                forceOpen();
            }
        }
    }

    /**
     * Clears data at once, so onFragmentLoaded ignores the old product until the new response
     * arrives. The bundle is read only when it is a JSONObject; any other type sends an empty
     * uniqid.
     */
    public void load(JSONObject component, JSONObject rules, Object bundle) {
        this.component  = component;
        this.rules      = rules;
        this.data       = null;

        final JSONObject sourceJson = bundle != null && bundle instanceof JSONObject ? (JSONObject) bundle : null;

        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                // The query carries the user id resource, the device language code, the product's
                // uniqueid, a fixed app_version of 2 and a currency added below.
                String url = "https://api.shopbuilder.example/v2/getproductsext.php?" +
                             "userid=" +
                             getResources().getString(R.string.user_id) +
                             "&ccode=" +
                             LocaleUtils.getInstance().getLocale(getContext()).getLanguage() +
                             "&uniqid=" +
                             (sourceJson != null ? sourceJson.optString("uniqueid") : "") +
                             "&app_version=" +
                             "2" +
                             "&currency=";

                String currency = "";

                // Two sources set the currency, and the order matters. The settings'
                // selected_currency is taken first, then replaced by the first key of "prices"
                // when that object has any key. Without either, the parameter is sent empty.
                if (sourceJson != null && sourceJson.optJSONObject("settings") != null) {
                    currency = sourceJson.optJSONObject("settings").optString("selected_currency");
                }

                if (sourceJson != null && sourceJson.optJSONObject("prices") != null && sourceJson.optJSONObject("prices").keys().hasNext()) {
                    currency = sourceJson.optJSONObject("prices").keys().next();
                }

                url += currency;

                HttpBackgroundThread httpBackgroundThread = new HttpBackgroundThread(getContext(), url, new HttpBackgroundThread.OnDownloadListener() {
                    @Override
                    public void onImageDownloadComplete(ResponseObject result, int array_size, int actual_pos, Class<?> class_id, String url, String tag) {
                    }

                    @Override
                    public void onJSONDownloadListener(ResponseObject result, Class<?> class_id, String url, String tag) {
                        JSONObject response = null;
                        boolean isError = false;
                        // A missing stream counts as a failure. So does a body with an "error"
                        // key, or one with a "code" whose text is not "200" in any letter case; a
                        // body without "code" passes.
                        if (result.getInputStream() != null) {
                            InputStream ret_val = result.getInputStream();
                            String data = "";
                            try {
                                // The body is copied in 8 KB chunks into memory and decoded as
                                // UTF-8. A read failure leaves the string empty, and the parse
                                // then fails or returns nothing, which the null check below treats
                                // as an error.
                                byte [] buffer = new byte[8192];
                                int bytesRead;
                                ByteArrayOutputStream ous = new ByteArrayOutputStream();
                                try {
                                    while ((bytesRead = ret_val.read(buffer)) != -1) {
                                        ous.write(buffer, 0, bytesRead);
                                        ous.flush();
                                    }
                                    data = ous.toString("UTF-8");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The body is parsed to a HashMap and then converted to
                                // JSONObject. Nested lists can therefore stay as ArrayList, which
                                // is what the casts in onFragmentLoaded expect.
                                HashMap<String, Object> map = (HashMap) JSONParser.getInstance().parse(data, HashMap.class);
                                response = JSONUtils.HashMapToJSONObject(map);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response != null) {
                                if (response.has("error")) {
                                    isError = true;
                                }
                                if (response.has("code")) {
                                    if (!(response.opt("code") != null && response.opt("code").toString().equalsIgnoreCase("200"))) {
                                        isError = true;
                                    }
                                }
                            } else {
                                isError = true;
                            }
                            if (isError) {
                                onError(result, class_id, url);
                            } else {
                                Logger.onChannel(Channel.DEBUG, "# response : " + response);
                                // The response is stored before the UI callback is posted, so
                                // onFragmentLoaded reads it. The bundle is cleared only when an
                                // activity was still attached to receive the result.
                                CartFragment.this.data = response;
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onFragmentLoaded();
                                        }
                                    });
                                    CartFragment.this.bundle = null;
                                }
                            }
                        } else {
                            onError(result, class_id, url);
                        }
                    }

                    @Override
                    public void onError(ResponseObject result, Class<?> class_id, String url) {
                    }
                });

                // Configures a GET that expects a JSON reply and shows no progress dialog.
                httpBackgroundThread.setTag("GET");
                httpBackgroundThread.setShowDialog(false);
                httpBackgroundThread.setReq_mode("GET");
                httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
                httpBackgroundThread.run();
            }
        }).build().run();
    }

    /**
     * Closing only slides the panel out in overlay mode; in inline mode it does nothing.
     */
    public void close() {
        forceClose();
    }

    /**
     * The opposite direction is cancelled first so both slides never run at once, and the start
     * helpers skip animators that are already running.
     */
    private void forceOpen() {
        if (isReady() && supportsAnimations) {
            stopOutAnimations();
            startInAnimations();
        }
    }

    private void forceClose() {
        if (isReady() && supportsAnimations) {
            stopInAnimations();
            startOutAnimations();
        }
    }

    /**
     * Snaps the open end state so a stopped or finished animation still leaves the panel at 0 and
     * the overlay fully opaque.
     */
    public void onOpened() {
        stopInAnimations();
        stopOutAnimations();
        parentLayout.setTranslationY(0);
        touchLockingLayout.setAlpha(1f);
    }

    /**
     * Uses the current translationYQty, so calling it after onFragmentLoaded changed the height
     * places the panel at the new closed offset.
     */
    public void onClosed() {
        stopInAnimations();
        stopOutAnimations();
        parentLayout.setTranslationY(translationYQty);
        touchLockingLayout.setAlpha(0f);
    }

    /**
     * The stop and start helpers all skip animators that are null, since none exist before
     * onViewCreated or in inline mode.
     */
    private void stopInAnimations() {
        if (animatorIn != null && animatorIn.isRunning()) {
            animatorIn.cancel();
        }
        if (colorIn != null && colorIn.isRunning()) {
            colorIn.cancel();
        }
    }

    private void stopOutAnimations() {
        if (animatorOut != null && animatorOut.isRunning()) {
            animatorOut.cancel();
        }
        if (colorOut != null && colorOut.isRunning()) {
            colorOut.cancel();
        }
    }

    private void startInAnimations() {
        if (animatorIn != null && !animatorIn.isRunning()) {
            animatorIn.start();
        }
        if (colorIn != null && !colorIn.isRunning()) {
            colorIn.start();
        }
    }

    private void startOutAnimations() {
        if (animatorOut != null && !animatorOut.isRunning()) {
            animatorOut.start();
        }
        if (colorOut != null && !colorOut.isRunning()) {
            colorOut.start();
        }
    }

    /**
     * True while any of the four animators runs. isOpened and isClosed use it so that a panel in
     * motion counts as neither.
     */
    public boolean isAnimating() {
        boolean isRunning = false;
        isRunning = isRunning || ((animatorIn   != null) && (animatorIn.isRunning()     == true));
        isRunning = isRunning || ((animatorOut  != null) && (animatorOut.isRunning()    == true));
        isRunning = isRunning || ((colorIn      != null) && (colorIn.isRunning()        == true));
        isRunning = isRunning || ((colorOut     != null) && (colorOut.isRunning()       == true));
        return isRunning;
    }

    /**
     * In inline mode the panel always counts as open. In overlay mode it is open only when still
     * and at translation 0.
     */
    public boolean isOpened() {
        return !supportsAnimations || (!isAnimating() && parentLayout.getTranslationY() == 0);
    }

    /**
     * Never true in inline mode. In overlay mode it needs a still panel with a positive offset.
     */
    public boolean isClosed() {
        return supportsAnimations && (!isAnimating() && parentLayout.getTranslationY() > 0);
    }

    public boolean isReady() {
        return true;
    }

    public void setBundle(Object bundle) {
        this.bundle = bundle;
    }

    public void setComponent(JSONObject component) {
        this.component = component;
    }

    public void setRules(JSONObject rules) {
        this.rules = rules;
    }

    /**
     * A null list gives null, and an empty list gives an empty array, so callers can tell a
     * missing key from an empty one. Null entries are dropped, so the result can be shorter than
     * the input.
     */
    private JSONArray convertMapArray(ArrayList<LinkedTreeMap<String, Object>> arr) {
        JSONArray ret = null;

        if (arr == null) {
            ret = null;
        } else if (arr.size() == 0) {
            ret = new JSONArray();
        } else {
            ret = new JSONArray();
            for (LinkedTreeMap<String, Object> map : arr) {
                if (map != null) {
                    ret.put(JSONUtils.HashMapToJSONObject(HashMapUtils.linkedTreeMapToHashMap(map)));
                }
            }
        }

        return ret;
    }

    /**
     * Same rules as convertMapArray for string lists: null gives null, empty gives empty, and null
     * strings are skipped.
     */
    private JSONArray convertStrArray(ArrayList<String> arr) {
        JSONArray ret = null;

        if (arr == null) {
            ret = null;
        } else if (arr.size() == 0) {
            ret = new JSONArray();
        } else {
            ret = new JSONArray();
            for (String str : arr) {
                if (str != null) {
                    ret.put(str);
                }
            }
        }

        return ret;
    }

    /**
     * Sends the shown quantity and size. When no cart session is stored, a cart is created first
     * and the item is added from its callback. Otherwise the item is added to the existing cart at
     * once.
     */
    private void addToCart() {
        String userid = getResources().getString(R.string.user_id);

        // An empty quantity label falls back to 1; any other non-numeric text makes parseInt
        // throw.
        final int qty = Integer.parseInt(stock_label_val.getText().toString().length() > 0 ? stock_label_val.getText().toString() : "1");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("userid", userid);
            // The session id joins the payload only when one is stored; the same check below
            // decides whether a cart must be created first.
            if (objectStore.contains("cart_session_id")) {
                jsonObject.put("session_id", objectStore.get("cart_session_id", String.class));
            }
            jsonObject.put("method", "POST");
        } catch (JSONException je) {
            je.printStackTrace();
        }

        if (!objectStore.contains("cart_session_id")) {
            createCartImpl(jsonObject, new ShopCartBlock() {
                @Override
                public void onCallback(MIAShopCart cart_, Object error_, boolean success_) {
                    addToCartImpl(data, qty, addShopDataBlock);
                }
            });
        } else {
            addToCartImpl(data, qty, addShopDataBlock);
        }
    }

    private ObjectStore objectStore;

    /**
     * Makes sure the "testChannel" channel exists, then creates a cart on it. The returned session
     * id is stored so later adds reuse this cart. The caller's block runs only when the service
     * returns a non-null cart, so a null cart means no item is added.
     */
    private void createCartImpl(final JSONObject cartData, final ShopCartBlock shopCartBlock) {
        if (MIAShopCartManager.getService().getChannelWithId("testChannel") == null) {
            MIAShopCartManager.getService().createNewChannelWithId("testChannel");
        }
        MIAShopCartManager.getService().createNewCartForChannel(MIAShopCartManager.getService().getChannelWithId("testChannel"), cartData, new ShopCartBlock() {
            @Override
            public void onCallback(MIAShopCart cart, Object error, boolean success) {
                if (cart != null) {
                    if (cart.getCartId() != null && cart.getCartId().getSessionID() != null) {
                        objectStore.store("cart_session_id", cart.getCartId().getSessionID());
                    }
                    if (shopCartBlock != null) {
                        shopCartBlock.onCallback(cart, error, success);
                    }
                }
            }
        });
    }

    /**
     * Runs after every add attempt, whatever its success. It closes the panel on the UI thread and
     * then refreshes the cart, passing the new item count to the cart listeners. If the channel
     * has disappeared, the stored session is dropped and addToCart runs again, which creates a new
     * cart first.
     */
    private ShopDataBlock addShopDataBlock = new ShopDataBlock() {
        @Override
        public void onCallback(Object data, boolean success, MIAShopItem itemMETA, MIAShopCart cartMETA) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    close();
                    new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
                        @Override
                        public void doWork() {
                            if (MIAShopCartManager.getService().getChannelWithId("testChannel") != null) {
                                MIAShopCartManager.getService().updateCartForChannel(MIAShopCartManager.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
                                    @Override
                                    public void onCallback(MIAShopCart cart, Object error, boolean success) {
                                        // Listeners hear about the new count only when the refresh
                                        // succeeds and returns a cart.
                                        if (success) {
                                            if (cart != null) {
                                                MIAShopCartManager.getService().callOnCartUpdatedListeners(cart.getCount());
                                            }
                                        }
                                    }
                                });
                            } else {
                                objectStore.remove("cart_session_id");
                                addToCart();
                            }
                        }
                    }).build().run();
                }
            });
        }
    };

    /**
     * The size sent is the label's current text, which is either the preselected first size or the
     * one applied in onResume. itemData is the whole downloaded product.
     */
    private void addToCartImpl(final JSONObject itemData, final int qty, final ShopDataBlock shopDataBlock) {
        JSONObject args = new JSONObject();
        try {
            args.put("size", size_label_val.getText().toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        MIAShopCartManager.getService().addItem(itemData, MIAShopCartManager.getService().getChannelWithId("testChannel"), args, qty, shopDataBlock);
    }

    public void setSupportsAnimations(final boolean supportsAnimations_) {
        supportsAnimations = supportsAnimations_;
    }

    /**
     * Applies a choice stored under cart_saved_choice_change when the fragment comes back to the
     * front, then removes it so it is applied only once. The removal sits outside the try, so even
     * a choice that cannot be parsed is dropped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (objectStore.contains("cart_saved_choice_change")) {
            try {
                JSONObject savedChoice = new JSONObject(objectStore.get("cart_saved_choice_change", String.class));
                // "size" replaces the size label, which addToCartImpl reads. "color" repaints the
                // swatch only in inline mode, the only mode whose color row opens the picker.
                if (savedChoice.optString("type").equalsIgnoreCase("size")) {
                    size_label_val.setText(savedChoice.optString("value"));
                    size_label_val.invalidate();
                    size_label_val.requestLayout();
                } else if (savedChoice.optString("type").equalsIgnoreCase("color")) {
                    if (!supportsAnimations) {
                        int color = ColorParser.parseColor(savedChoice.optString("value"));
                        color_label_val.setBackgroundDrawable(Utils.getCustomDrawable(getContext(),
                                color,
                                color,
                                0xFFEFFFEF,
                                1f,
                                (int) (16 * getResources().getDisplayMetrics().density),
                                0f));
                        color_label_val.invalidate();
                        color_label_val.requestLayout();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            objectStore.remove("cart_saved_choice_change");
        }
    }
}
