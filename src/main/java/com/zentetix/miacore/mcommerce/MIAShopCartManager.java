/*
 * Runs as a sticky Android service that owns the shop cart channels and forwards cart operations
 * to them. startService both binds and starts the service. The static instance returned by
 * getService is set only once the binding connects and is cleared on disconnect, so it is null
 * before that and after. Channels live in a lazily created MIAShopChannelFactory. Each cart method
 * reads the channel's current cart and delegates to the channel; most of them answer a null
 * channel by calling the given callback at once with null data and a false flag. Cart-count
 * listeners are kept in a list created on first use.
 */
package com.zentetix.miacore.mcommerce;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class MIAShopCartManager extends Service {

    /**
     * Set from the binder in onServiceConnected and reset to null in onServiceDisconnected; shared
     * by every caller through getService.
     */
    private static MIAShopCartManager shopCartManager;
    /**
     * Kept so stopService can unbind the same connection that startService bound; each
     * startService call replaces it.
     */
    private static ServiceConnection shopCartConnection;
    private MIAShopChannelFactory miaShopChannelFactory;
    /**
     * Null until the first listener call; addOnCartUpdatedListener keeps identical references out
     * of it.
     */
    private ArrayList<OnCartUpdated> onCartUpdateds;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return super.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MIAShopCartManagerBinder();
    }

    /**
     * Local binder that hands out the service object itself, so a caller in the same process
     * reaches the instance directly.
     */
    private class MIAShopCartManagerBinder extends Binder {
        public MIAShopCartManager getService() {
            Logger.onChannel(Channel.DEBUG, "# getting Binder Instance");
            return MIAShopCartManager.this;
        }
    }

    public static void startService(Context context) {
        try {
            Intent intent = new Intent(context, MIAShopCartManager.class);
            shopCartConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The instanceof check passes only for the in-process binder made by onBind;
                    // any other IBinder leaves shopCartManager unchanged.
                    if (service instanceof MIAShopCartManagerBinder) {
                        MIAShopCartManagerBinder binder = (MIAShopCartManagerBinder) service;
                        shopCartManager = binder.getService();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    shopCartManager = null;
                }
            };
            // BIND_AUTO_CREATE creates the service if needed and delivers the instance to the
            // connection; the following startService keeps it running independently of the
            // binding.
            context.bindService(intent, shopCartConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);

            context.startService(intent);

        } catch (Exception ex) {
            // Any failure while binding or starting is only printed, so getService stays null and
            // the caller gets no error.
            ex.printStackTrace();
        }
    }

    /**
     * method to stop Service in M.I.A
     */
    public static void stopService(Context context) {
        try {
            Intent intent = new Intent(context, MIAShopCartManager.class);
            // A service that is started and still bound is not destroyed by stopping alone, so the
            // connection is also unbound and dropped; a second call skips the unbind because the
            // field is then null.
            context.stopService(intent);
            if (shopCartConnection != null) {
                context.unbindService(shopCartConnection);
                shopCartConnection = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static MIAShopCartManager getService() {
        return MIAShopCartManager.shopCartManager;
    }

    /**
     * Duplicates are judged by identity (==), not equals: adding the same object twice keeps one
     * entry, while two equal but distinct objects are both kept.
     */
    public void addOnCartUpdatedListener(OnCartUpdated listener) {
        if (this.onCartUpdateds != null) {
            for (OnCartUpdated o : this.onCartUpdateds) {
                if (o == listener) {
                    return;
                }
            }
            this.onCartUpdateds.add(listener);
        } else {
            this.onCartUpdateds = new ArrayList<>();
            this.onCartUpdateds.add(listener);
        }
    }

    public void removeOnCartUpdatedListener(OnCartUpdated listener) {
        if (this.onCartUpdateds != null) {
            for (OnCartUpdated o : this.onCartUpdateds) {
                if (o == listener) {
                    // Only the first identical entry is removed, and the return right after the
                    // removal means the iterator is never advanced once the list has changed.
                    this.onCartUpdateds.remove(o);
                    return;
                }
            }
        } else {
            this.onCartUpdateds = new ArrayList<>();
        }
    }

    /**
     * Notifies each non-null listener in insertion order with the new item count; with no list yet
     * it only creates an empty one and notifies nobody.
     */
    public void callOnCartUpdatedListeners(int counter) {
        if (this.onCartUpdateds == null) {
            this.onCartUpdateds = new ArrayList<>();
        } else {
            for (OnCartUpdated o : this.onCartUpdateds) {
                if (o != null) {
                    o.onCartItemsCountChanged(counter);
                }
            }
        }
    }

    /**
     * Lazily creates the factory on first access; every channel lookup below goes through here, so
     * channels live as long as this service instance.
     */
    public MIAShopChannelFactory getMIAShopChannelFactory() {
        if (this.miaShopChannelFactory == null) {
            this.miaShopChannelFactory = new MIAShopChannelFactory();
        }
        return this.miaShopChannelFactory;
    }

    /**
     * Links the cart of the channel to the user identified by the given token.
     */
    public void linkUserWithToken(String drupalSID, MIAShopCartChannel channel, final ShopAPICallEndBlock shopAPICallEndBlock) {
        // A missing channel, or a channel without a cart, fails at once with null error, null info
        // and false.
        if (channel != null && channel.getCart() != null ) {
            channel.linkCart(channel.getCart(), drupalSID, shopAPICallEndBlock);
        } else {
            if (shopAPICallEndBlock != null) {
                shopAPICallEndBlock.onCallback(null, null, false);
            }
        }
    }

    public void checkoutCartOfChannel(MIAShopCartChannel channel, final ShopAPICallEndBlock shopAPICallEndBlock) {
        if (channel != null) {
            // The wrapper passes error, info and ok through unchanged and lets the caller's
            // callback be null.
            channel.checkoutCart(channel.getCart(), new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object error, JSONObject info, boolean ok) {
                    if (shopAPICallEndBlock != null) {
                        shopAPICallEndBlock.onCallback(error, info, ok);
                    }
                }
            });
        } else {
            if (shopAPICallEndBlock != null) {
                shopAPICallEndBlock.onCallback(null, null, false);
            }
        }
    }

    /**
     * Registers without checking for an existing key and then looks the key up; if the ID,
     * compared ignoring case, was already registered, the earlier channel is returned and the new
     * one cannot be reached by lookup.
     */
    public MIAShopCartChannel createNewChannelWithId(String channelID) {
        this.getMIAShopChannelFactory().registerNewChannelWithKey(channelID);
        return this.getChannelWithId(channelID);
    }

    public MIAShopCartChannel getChannelWithId(String channelID) {
        return this.getMIAShopChannelFactory().cartChannelFromKey(channelID);
    }

    public MIAShopCartChannel removeChannelWithId(String channelID) {
        return this.getMIAShopChannelFactory().cartChannelFromKey(channelID);
    }



    /**
     * Adds qty units of the product to the channel's current cart; the result arrives through
     * shopDataBlock, or immediately as (null, false, null, null) when channel is null.
     */
    public void addItem(JSONObject productDict, MIAShopCartChannel channel, int qty, final ShopDataBlock shopDataBlock) {
        if (channel != null) {
            channel.addItem(productDict, qty, channel.getCart(), shopDataBlock);
        } else {
            if (shopDataBlock != null) {
                shopDataBlock.onCallback(null, false, null, null);
            }
        }
    }

    /**
     * Same flow as the other addItem, with an options object passed to the channel as well.
     */
    public void addItem(JSONObject productDict, MIAShopCartChannel channel, JSONObject options, int qty, final ShopDataBlock shopDataBlock) {
        if (channel != null) {
            channel.addItem(productDict, qty, options, channel.getCart(), shopDataBlock);
        } else {
            if (shopDataBlock != null) {
                shopDataBlock.onCallback(null, false, null, null);
            }
        }
    }

    public void removeItemWithId(String id, MIAShopCartChannel channel, final ShopDataBlock shopDataBlock) {
        if (channel != null) {
            channel.removeItemFromId(id, channel.getCart(), shopDataBlock);
        } else {
            if (shopDataBlock != null) {
                shopDataBlock.onCallback( null, false, null, null);
            }
        }
    }

    public void updateItemWithId(String id, int quantity, MIAShopCartChannel channel, final ShopDataBlock shopDataBlock) {
        if (channel != null) {
            channel.updateItemWithId(id, quantity, channel.getCart(), shopDataBlock);
        } else {
            if (shopDataBlock != null) {
                shopDataBlock.onCallback( null, false, null, null);
            }
        }
    }

    /**
     * Both this method and loadCartForChannel call channel.loadCart with the given cart JSON, so
     * they behave the same.
     */
    public void createNewCartForChannel(MIAShopCartChannel channel, JSONObject cart, ShopCartBlock shopCartBlock) {
        if (channel != null) {
            channel.loadCart(shopCartBlock, cart);
        } else {
            if (shopCartBlock != null) {
                shopCartBlock.onCallback(null, null, false);
            }
        }
    }

    public void loadCartForChannel(MIAShopCartChannel channel, JSONObject cart, ShopCartBlock shopCartBlock) {
        if (channel != null) {
            channel.loadCart(shopCartBlock, cart);
        } else {
            if (shopCartBlock != null) {
                shopCartBlock.onCallback(null, null, false);
            }
        }
    }

    public void updateCartForChannel(MIAShopCartChannel channel, ShopCartBlock shopCartBlock) {
        channel.updateCart(channel.getCart(), shopCartBlock);
    }

    public void emptyCartForChannel(final MIAShopCartChannel channel, final ShopDataBlock shopDataBlock) {
        if (channel != null) {
            // The cancel result is reported with the cart the channel holds when the callback
            // runs, not the cart read before cancelling.
            channel.cancelCart(channel.getCart(), new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object response, JSONObject info, boolean ok) {
                    if (shopDataBlock != null) {
                        shopDataBlock.onCallback(response, ok, null, channel.getCart());
                    }
                }
            });
        } else {
            if (shopDataBlock != null) {
                shopDataBlock.onCallback(null, false, null, null);
            }
        }
    }

    /**
     * True only when a channel with this ID exists and currently holds a cart.
     */
    public boolean existCartForChannel(String channelID) {
        return (this.requestCartFromChannel(channelID) != null);
    }

    /**
     * cartIdentifier is used as a channel key; an unknown channel or one without a cart gives
     * null, otherwise the cart's own result for the index is returned.
     */
    public MIAShopItem readItemAtIndex(int index, String cartIdentifier) {
        MIAShopCartChannel channel = this.getMIAShopChannelFactory().cartChannelFromKey(cartIdentifier);
        if (channel != null) {
            if (channel.getCart() != null) {
                return channel.getCart().readItemAtIndex(index);
            } else {
                return null;
            }
        }
        return null;
    }

    public MIAShopCart requestCartFromChannel(String channelId) {
        MIAShopCartChannel channel = this.getMIAShopChannelFactory().cartChannelFromKey(channelId);
        if (channel != null) {
            if (channel.getCart() != null) {
                return channel.getCart();
            } else {
                return null;
            }
        }
        return null;

    }

    /**
     * Purchasable means a positive is_buyable setting and a price listed in the device's currency;
     * a null infoDict gives false.
     */
    public boolean itemIsPurchasable(JSONObject infoDict) {
        return (this.isBuyable(infoDict) && this.currencyCheck(infoDict));
    }

    private boolean isBuyable(JSONObject infoDict) {
        JSONObject settings = infoDict != null ? infoDict.optJSONObject("settings") : null;
        // is_buyable is read as a string and parsed as a float, so "1" or "0.5" pass and "0"
        // fails, while a non-numeric or empty value makes parseFloat throw NumberFormatException.
        return settings != null && settings.has("is_buyable") && Float.parseFloat(settings.optString("is_buyable")) > 0;
    }

    private boolean currencyCheck(JSONObject infoDict) {
        // The currency code is looked up with the static service instance as the Context.
        String code = Utils.getCurrencyCode(MIAShopCartManager.getService());
        JSONObject prices_dict = infoDict != null ? infoDict.optJSONObject("prices") : null;
        
        if (prices_dict != null) {
            Iterator<String> iterator = prices_dict.keys();
            while(iterator.hasNext()) {
                // Prices are keyed by currency code; a key that matches ignoring case, e.g. "eur"
                // against "EUR", is enough, and the price value itself is not examined.
                if (iterator.next().equalsIgnoreCase(code)) {
                    return true;
                }
            }
        }
        return false;
    }
}
