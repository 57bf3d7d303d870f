/*
 * Supplies the CloseableHttpClient from the module's closeableHttpClient method, which needs no
 * injected inputs.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.apache.http.impl.client.CloseableHttpClient;

public final class ExportModule_CloseableHttpClientFactory implements Factory<CloseableHttpClient> {
  private final ExportModule module;

  public ExportModule_CloseableHttpClientFactory(ExportModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public CloseableHttpClient get() {
    // Every get() calls closeableHttpClient again; a null return throws NullPointerException with
    // the message below.
    return Preconditions.checkNotNull(
        module.closeableHttpClient(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CloseableHttpClient> create(ExportModule module) {
    return new ExportModule_CloseableHttpClientFactory(module);
  }
}
