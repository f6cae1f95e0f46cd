package com.zentetix.miacore.components;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.WebViewLoadListener;
import com.zentetix.miacore.components.listeners.WebViewScrollListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.MIAWebView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

/**
 * Moves a toolbar view vertically as a web view scrolls. After all components are ready it sends
 * "getView" to the two components named in args, then hooks a load listener and a scroll listener
 * on the returned web view. Scrolling shifts the toolbar by an eased fraction of its height, and
 * when scrolling goes idle dockToNearest animates it to offset 0 or the full height. The animating
 * flag, toolbarScrollSum and scrollY are shared between these listeners and the animator
 * callbacks, and animating blocks scroll-driven moves while a load or a docking animation is under
 * way.
 */
public class MIAAnimateToolbarComponent extends MIABaseComponent {

  private String webview_component_id = null;
  private String toolbar_component_id = null;

  private View toolbarView = null;
  private MIAWebView miaWebView = null;

  /**
   * Accumulated toolbar offset in pixels, kept between 0 and toolbarHeight; 0 means the toolbar
   * sits at its normal position.
   */
  private float toolbarScrollSum = 0;
  private float toolbarHeight = 0;

  private boolean animating;
  private ObjectAnimator translateAnimator;
  private FastOutSlowInInterpolator fastOutSlowInInterpolator;

  /**
   * Relative scroll distance since the last page load start or end, used only to force docking
   * back to 0 when it is zero.
   */
  private int scrollY = 0;

  private android.animation.Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
    @Override
    public void onAnimationStart(Animator animator) {
      animating = true;
      Logger.onChannel(Channel.DEBUG, "# animation started !");
    }

    @Override
    public void onAnimationEnd(Animator animator) {
      animating = false;
      // Resyncs the sum with where the animation left the view, so the next scroll continues from
      // there instead of jumping.
      toolbarScrollSum = toolbarView.getTranslationY();
      Logger.onChannel(Channel.DEBUG, "# animation finished !");
    }

    @Override
    public void onAnimationCancel(Animator animator) {
      animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
      animating = true;
    }
  };


  @Override
  public boolean hasUI() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);

    // Both ids stay null unless given, and onComponentsReady then wires nothing.
    if (getComponent().has("args") && getComponent().optJSONObject("args")!=null) {
      if (getComponent().optJSONObject("args").has("webview_component_id") &&
          getComponent().optJSONObject("args").optString("webview_component_id")!=null) {
        webview_component_id = getComponent().optJSONObject("args").optString("webview_component_id");
      }
      if (getComponent().optJSONObject("args").has("toolbar_component_id") &&
          getComponent().optJSONObject("args").optString("toolbar_component_id")!=null) {
        toolbar_component_id = getComponent().optJSONObject("args").optString("toolbar_component_id");
      }
    }

    fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    componentIsReady();
  }

  @Override
  public void onComponentsReady() {


    if (webview_component_id != null && toolbar_component_id != null) {
      // One "getView" message is sent to both components; replies that are not a View or
      // MIAWebView are ignored, leaving the field null.
      MessageModel messageModel = new MessageModel(null, null, "getView");

      //Retrieve Views for toolbar & weview
      Object toolbarReply = getDispatcher().dispatchMessage(toolbar_component_id, messageModel);
      if (toolbarReply != null && toolbarReply instanceof View) {
        toolbarView = (View) toolbarReply;
      }
      Object webViewReply = getDispatcher().dispatchMessage(webview_component_id, messageModel);
      if (webViewReply != null && webViewReply instanceof MIAWebView) {
        miaWebView = (MIAWebView) webViewReply;
      }

    }

    //Hook listener for toolbar
    if (toolbarView != null && miaWebView != null) {

      miaWebView.addWebViewLoadListener(new WebViewLoadListener() {
        @Override
        public void onPageLoadStart() {
          //When loading starts, keep the toolbar visible
          scrollY = 0;
          toolbarScrollSum = 0;
          // The height is read at each load start and end, so toolbarHeight stays 0 until the
          // first page load begins.
          toolbarHeight = (toolbarView!=null) ? toolbarView.getMeasuredHeight() : 0;
          // Set while the page loads so scroll events during loading do not move the toolbar;
          // onPageLoadEnd clears it.
          animating = true;
          toolbarView.setTranslationY(0);
        }

        @Override
        public void onPageLoadEnd(String lastAction) {
          scrollY = 0;
          toolbarScrollSum = 0;
          toolbarHeight = (toolbarView!=null) ? toolbarView.getMeasuredHeight() : 0;
          animating = false;
          toolbarView.setTranslationY(0);

          //Tell the toolbar to update its stack
          MessageModel messageModel = new MessageModel(lastAction, null, "updateStack");
          // The toolbar component receives the action string reported for the finished load.
          getDispatcher().dispatchMessage(toolbar_component_id, messageModel);
        }

        @Override
        public void onPageLoadFail(String error) {
        }
      });

      miaWebView.setWebViewScrollListener(new WebViewScrollListener() {
        @Override
        public void onScrolled(int l, int t, int oldl, int oldt) {
          // scrollY is tracked even while animating so the docking rule sees the full distance.
          scrollY += (t - oldt);
          if (!animating) {
            // Dividing by 16 means the toolbar moves one pixel per 16 pixels scrolled; with a 56
            // px toolbar, 896 px of downward scroll reaches the full offset.
            float scrollDelta = (float)(t-oldt)/16; // move slower than normally
            toolbarScrollSum += scrollDelta;
            if (toolbarScrollSum > toolbarHeight) {
              toolbarScrollSum = toolbarHeight;
            }
            if (toolbarScrollSum < 0) {
              toolbarScrollSum = 0;
            }
            // Linear fraction from 0 to 1 before easing; e.g. a sum of 14 on a 56 px toolbar gives
            // 0.25.
            float hiddenFraction = 1f/toolbarHeight * toolbarScrollSum; // get linear one
            hiddenFraction = fastOutSlowInInterpolator.getInterpolation(hiddenFraction); // use fastoutslowin for nice easing

            // now move
            toolbarView.setTranslationY(hiddenFraction * toolbarHeight);
          }
        }

        @Override
        public void onScrollStateChanged(int viewState) {

          // Dock the toolbar only when no animation is running
          if (!animating && viewState == MIAWebView.SCROLL_STATE_IDLE) {
            dockToNearest();
          }

        }
      });
    }
  }

  @Override
  public Object onMessageReceived(String senderUID, String triggerSlot, Object msg) {

    MessageModel msgModel = new MessageModel();
    if (msg instanceof MessageModel) {
      msgModel = (MessageModel) msg;
    }

    if (msgModel.getTrigger_event().compareToIgnoreCase("foo")==0){

    }

    return null;
  }

  private void dockToNearest() {

    Logger.onChannel(Channel.DEBUG, "# dockToNearest called !");

    float animateFrom = toolbarView.getTranslationY();
    float animateTo;

    // At most half the height goes back to 0, more goes to the full height; e.g. with 56 px, 28
    // docks to 0 and 29 docks to 56. scrollY of 0 always returns to 0.
    if (toolbarView.getTranslationY() <= toolbarHeight / 2 || scrollY == 0) {
      // dock out
      animateTo = 0;
    } else {
      // dock in
      animateTo = toolbarHeight;
    }

    // A running animator is cancelled first so two animations never drive translationY at once;
    // cancel triggers onAnimationCancel, which clears animating.
    if (translateAnimator != null) {
      if (translateAnimator.isRunning()) {
        translateAnimator.cancel();
      }
      translateAnimator = null;
    }

    translateAnimator = ObjectAnimator.ofFloat(toolbarView, "translationY", animateFrom, animateTo);
    translateAnimator.setDuration(225);
    translateAnimator.setStartDelay(0);
    translateAnimator.setInterpolator(fastOutSlowInInterpolator);
    translateAnimator.addListener(animatorListener);
    translateAnimator.start();

  }

}
