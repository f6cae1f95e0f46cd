package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zentetix.miacore.R;

/**
 * Class provides basic functionality of present terms and conditions of using an application to the user.
 */
public class MIATermsAndConditionsDialog extends Dialog {

    /**
     * Accept button.
     */
    private Button accept;
    /**
     * Close button.
     */
    private Button close;
    /**
     * WebView for loading content of the terms and conditions rules.
     */
    private MIAWebView miaWebView;
    /**
     * Url to load into WebView.
     */
    private String url;
    /**
     * Listener object.
     */
    private OnStateListener onStateListener;

    /**
     * Constructor with default implementation and onCancelListener booth.
     *
     * @param context          context.
     * @param cancelable       cancelable state.
     * @param cancelListener   listener.
     */
    public MIATermsAndConditionsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        ini();
    }

    /**
     * Constructor with theme.
     *
     * @param context    context.
     * @param themeResId resource id of theme.
     */
    public MIATermsAndConditionsDialog(Context context, int themeResId) {
        super(context, themeResId);

        ini();
    }

    /**
     * Constructor with default implementation.
     *
     * @param context context.
     */
    public MIATermsAndConditionsDialog(Context context) {
        super(context);

        ini();
    }

    /**
     * Shared by all constructors. requestWindowFeature must precede setContentView, or Android
     * throws; the views must exist before findViewById.
     */
    private void ini() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.terms_and_conditions_layout);
        accept = (Button) findViewById(R.id.accept);
        close = (Button) findViewById(R.id.close);

        miaWebView = (MIAWebView) findViewById(R.id.miawebview);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        miaWebView.setWebViewClient(new WebViewClient());

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setOnStateListener must be called before the user can tap; the listener runs
                // before the dialog is dismissed.
                onStateListener.onAccept();

                MIATermsAndConditionsDialog.this.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStateListener.onClose();

                MIATermsAndConditionsDialog.this.dismiss();
            }
        });
    }

    @Override
    public void show() {
        // The page loads on every show, after the window is up, so setUrl must be called before
        // show.
        super.show();
        miaWebView.loadUrl(url);
    }

    /**
     * Get url.
     *
     * @return source address.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set url.
     *
     * @param url string of url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get state listener.
     *
     * @return state listener.
     */
    public OnStateListener getOnStateListener() {
        return onStateListener;
    }

    /**
     * Set listener for dialog states (accepted/ closed).
     *
     * @param onStateListener listener.
     */
    public void setOnStateListener(OnStateListener onStateListener) {
        this.onStateListener = onStateListener;
    }

    /**
     * Interface.
     */
    public interface OnStateListener {
        void onAccept();
        void onClose();
    }
}
