/*
 * Turns lifecycle callbacks into named "bang" signals that other components can connect to. It
 * fires once when all components are ready, once on the first resume, and on every resume,
 * post-resume, pause and stop. Two flags carry state between calls: instantiated limits the
 * first-resume signal to one firing, and active makes "did become active" fire on the first resume
 * and on each resume after a pause.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Signals({
  @Signal({"bang.loadbang", "onComponentsReady"}),
  @Signal({"bang.willappear_bang_once", "onResumeOnce"}),
  @Signal({"bang.willappear_bang", "onResume"}),
  @Signal({"bang.didappear_bang", "onPostResume"}),
  @Signal({"bang.did_become_active", "onBecomeActive"}),
  @Signal({"bang.willdisapper_bang", "onPause"}),
  @Signal({"bang.diddisapper_bang", "onStop"}),
})

public class MIABang extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return false;
    }
    
    // Stays true after the first onResume, so onResumeOnce fires once per instance.
    boolean instantiated = false;
  boolean active = false;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    componentIsReady();
  }

  @Override
  public void onComponentsReady() {
    super.onComponentsReady();

    fireSignal("onComponentsReady", null);

  }

  @Override
  public void onResume() {
    super.onResume();

    if (!instantiated) {
      instantiated = true;
      fireSignal("onResumeOnce", null);
    }

    fireSignal("onResume", null);

    // Fires after onResume, so the order is resume-once, resume, become-active.
    if (!active) {
      fireSignal("onBecomeActive", null);
    }

    active = true;
  }

  @Override
  public void onPostResume() {
    super.onPostResume();
    fireSignal("onPostResume", null);
  }

  @Override
  public void onPause() {
    super.onPause();
    fireSignal("onPause", null);
    // Cleared after the pause signal so the next onResume fires onBecomeActive again.
    active = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    fireSignal("onStop", null);
  }

  @Override
  public Object onMessageReceived(String senderUID, String triggerSlot, Object msg) {
    return null;
  }




}
