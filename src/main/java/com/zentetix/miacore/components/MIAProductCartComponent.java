/*
 * Opens the host activity's shared CartPanel when a list cell button is pressed for a product that
 * can be bought. On create it reads styles and bindings from the component args, the device
 * currency code and symbol, and the cart integration setting. It then takes the CartPanel from the
 * host activity, which must therefore be an NFCBaseActivity. For each onPressButtonInCell message,
 * the panel is loaded only if it is closed and the item passes isValid.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NFCBaseActivity;
import com.zentetix.miacore.mcommerce.CartPanel;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAProductCartComponent extends MIABaseComponent {

    private JSONArray styles;
    private JSONArray bindings;

    /**
     * True only when app_std_cart_integration_enable equals YES, in any letter case.
     */
    private boolean hasCartIntegration;

    private CartPanel cartPanel;

    private String currency_code;

    private String currency_symbol;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The component is retained across configuration changes, so the fields read in
        // initComponent are kept.
        this.setRetainInstance(true);

        // The fields are filled before readiness is reported, so messages see the panel and the
        // currency.
        initComponent();

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        MessageModel request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }

        //On button pressed in cell, open CartPanel to add product
        if (request.getTrigger_event().equalsIgnoreCase("onPressButtonInCell")) {
            if (request.getMessage() != null && request.getMessage() instanceof JSONObject) {
                JSONObject item = (JSONObject) request.getMessage();
                // An open panel is left alone, so a second press cannot replace the item it is
                // showing.
                if (cartPanel.isClosed() && isValid(item)) {
                    cartPanel.load(getComponent(), getRules(), item, true);
                }
            }
        }

        return null;
    }

    /*
     * Private methods
     */

    private void initComponent() {
        try {
            // If args is missing, the chained call throws. The exception is printed and styles
            // stays null; bindings is read under its own guard.
            styles = getComponent().optJSONObject("args").optJSONArray("styles");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            bindings = getComponent().optJSONObject("args").optJSONArray("bindings");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The device currency is compared with each item's selected_currency in isValid.
        currency_code = Utils.getCurrencyCode(getContext());
        currency_symbol = Utils.getCurrencySymbol(getContext());

        hasCartIntegration = IPConstants.getKeySafely("app_std_cart_integration_enable").equalsIgnoreCase("YES");

        // The cast requires the host activity to be an NFCBaseActivity.
        cartPanel = ((NFCBaseActivity) getActivity()).getCartPanel();
    }

    private boolean isValid(JSONObject item) {
        boolean buyable = isBuyable(item);
        // Letter case is ignored; for example an item whose selected_currency is eur matches a
        // currency_code of EUR.
        boolean currencyMatches = getCurrencyOfItem(item).equalsIgnoreCase(currency_code);
        return hasCartIntegration && buyable && currencyMatches;
    }

    private boolean isBuyable(JSONObject item) {
        // True only when settings.is_buyable reads as "1". optString turns the number 1 into "1",
        // so that passes too, while true or "yes" do not.
        return item != null && item.has("settings") && item.optJSONObject("settings") != null && item.optJSONObject("settings").has("is_buyable") && item.optJSONObject("settings").opt("is_buyable") != null && item.optJSONObject("settings").optString("is_buyable").equalsIgnoreCase("1");
    }

    private String getCurrencyOfItem(JSONObject item) {
        // Returns an empty string when settings or selected_currency is absent.
        return item != null && item.has("settings") && item.optJSONObject("settings") != null && item.optJSONObject("settings").has("selected_currency") ? item.optJSONObject("settings").optString("selected_currency") : "";
    }
}
