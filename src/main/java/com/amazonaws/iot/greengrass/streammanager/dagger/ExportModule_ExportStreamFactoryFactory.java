/*
 * Produces an ExportStreamFactory by resolving seven providers and passing them to
 * ExportModule.exportStreamFactory. The providers supply clients for IoT Analytics, Kinesis, IoT
 * SiteWise and S3, an Apache CloseableHttpClient, the stream manager Config and a
 * CustomizedKeyProvider. Nothing is resolved in the constructor. Each get() resolves all seven
 * providers in argument order and calls the module again, with no caching in this class. A null
 * return from the module surfaces as a NullPointerException.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamFactory;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.CustomizedKeyProvider;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;
import com.amazonaws.services.iotsitewise.AWSIoTSiteWise;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.s3.AmazonS3;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.apache.http.impl.client.CloseableHttpClient;

public final class ExportModule_ExportStreamFactoryFactory implements Factory<ExportStreamFactory> {
  private final ExportModule module;

  private final Provider<AWSIoTAnalytics> awsIoTAnalyticsClientProvider;

  private final Provider<AmazonKinesis> kinesisClientProvider;

  private final Provider<CloseableHttpClient> httpClientProvider;

  private final Provider<AWSIoTSiteWise> awsIoTSitewiseClientProvider;

  private final Provider<AmazonS3> s3ClientProvider;

  /**
   * Config is written fully qualified here, so it names the stream manager's common Config class
   * and no other type called Config.
   */
  private final Provider<com.amazonaws.iot.greengrass.streammanager.common.Config> configProvider;

  private final Provider<CustomizedKeyProvider> customizedKeyProvider;

  public ExportModule_ExportStreamFactoryFactory(
      ExportModule module,
      Provider<AWSIoTAnalytics> awsIoTAnalyticsClientProvider,
      Provider<AmazonKinesis> kinesisClientProvider,
      Provider<CloseableHttpClient> httpClientProvider,
      Provider<AWSIoTSiteWise> awsIoTSitewiseClientProvider,
      Provider<AmazonS3> s3ClientProvider,
      Provider<com.amazonaws.iot.greengrass.streammanager.common.Config> configProvider,
      Provider<CustomizedKeyProvider> customizedKeyProvider) {
    // The null checks below are asserts, so they only fire when assertions are enabled. Without
    // them, a null provider fails later with a NullPointerException inside get().
    assert module != null;
    this.module = module;
    assert awsIoTAnalyticsClientProvider != null;
    this.awsIoTAnalyticsClientProvider = awsIoTAnalyticsClientProvider;
    assert kinesisClientProvider != null;
    this.kinesisClientProvider = kinesisClientProvider;
    assert httpClientProvider != null;
    this.httpClientProvider = httpClientProvider;
    assert awsIoTSitewiseClientProvider != null;
    this.awsIoTSitewiseClientProvider = awsIoTSitewiseClientProvider;
    assert s3ClientProvider != null;
    this.s3ClientProvider = s3ClientProvider;
    assert configProvider != null;
    this.configProvider = configProvider;
    assert customizedKeyProvider != null;
    this.customizedKeyProvider = customizedKeyProvider;
  }

  @Override
  public ExportStreamFactory get() {
    // Because arguments evaluate left to right, the four client providers and the HTTP client
    // provider are resolved before configProvider and customizedKeyProvider. If building any
    // earlier value throws, the later providers are never asked and the module is not called.
    return Preconditions.checkNotNull(
        module.exportStreamFactory(
            awsIoTAnalyticsClientProvider.get(),
            kinesisClientProvider.get(),
            httpClientProvider.get(),
            awsIoTSitewiseClientProvider.get(),
            s3ClientProvider.get(),
            configProvider.get(),
            customizedKeyProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to calling the constructor with the same arguments in the same order, but returned
   * as Factory<ExportStreamFactory>.
   */
  public static Factory<ExportStreamFactory> create(
      ExportModule module,
      Provider<AWSIoTAnalytics> awsIoTAnalyticsClientProvider,
      Provider<AmazonKinesis> kinesisClientProvider,
      Provider<CloseableHttpClient> httpClientProvider,
      Provider<AWSIoTSiteWise> awsIoTSitewiseClientProvider,
      Provider<AmazonS3> s3ClientProvider,
      Provider<com.amazonaws.iot.greengrass.streammanager.common.Config> configProvider,
      Provider<CustomizedKeyProvider> customizedKeyProvider) {
    return new ExportModule_ExportStreamFactoryFactory(module, awsIoTAnalyticsClientProvider, kinesisClientProvider, httpClientProvider, awsIoTSitewiseClientProvider, s3ClientProvider, configProvider, customizedKeyProvider);
  }
}
