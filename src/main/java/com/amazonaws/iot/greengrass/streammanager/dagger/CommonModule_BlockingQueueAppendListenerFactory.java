/*
 * Wraps CommonModule.blockingQueueAppendListener() as a Factory so the dependency graph can obtain
 * the listener on demand.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CommonModule_BlockingQueueAppendListenerFactory
    implements Factory<SingleTokenBlockingQueueAppendListener> {
  private final CommonModule module;

  public CommonModule_BlockingQueueAppendListenerFactory(CommonModule module) {
    // Assertion-only guard; with assertions off, a null module is kept and the failure moves to
    // get().
    assert module != null;
    this.module = module;
  }

  @Override
  public SingleTokenBlockingQueueAppendListener get() {
    // No instance is held here, so the module method runs on each get(); a null result yields a
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.blockingQueueAppendListener(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SingleTokenBlockingQueueAppendListener> create(CommonModule module) {
    return new CommonModule_BlockingQueueAppendListenerFactory(module);
  }
}
