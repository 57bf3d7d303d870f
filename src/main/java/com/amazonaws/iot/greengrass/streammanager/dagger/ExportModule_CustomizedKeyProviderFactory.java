/*
 * A Dagger factory for CustomizedKeyProvider with no dependencies: get calls
 * ExportModule.customizedKeyProvider, which returns a new CustomizedKeyProviderImpl on each call,
 * and throws NullPointerException on a null result.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.CustomizedKeyProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ExportModule_CustomizedKeyProviderFactory implements Factory<CustomizedKeyProvider> {
  private final ExportModule module;

  public ExportModule_CustomizedKeyProviderFactory(ExportModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public CustomizedKeyProvider get() {
    return Preconditions.checkNotNull(
        module.customizedKeyProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that wraps the constructor.
   */
  public static Factory<CustomizedKeyProvider> create(ExportModule module) {
    return new ExportModule_CustomizedKeyProviderFactory(module);
  }
}
