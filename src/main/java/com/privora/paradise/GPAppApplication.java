/*
 * Builds one shared container of app-wide services when the process starts: a billing data source,
 * a repository over it, a cached thread pool and a handler bound to the main looper. The activity
 * reaches it by casting getApplication() and resumes the billing source from onResume.
 */
package com.privora.paradise;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.peldevik.cordova.plugins.iap.BillingDataSource;
import uk.co.peldevik.cordova.plugins.iap.BillingRepository;

public class GPAppApplication extends Application {

  public AppContainer appContainer;

  @Override
  public void onCreate()
  {
    super.onCreate();
    appContainer = new AppContainer();
  }

  public class AppContainer {
    public final BillingDataSource billingDataSource;
    public final BillingRepository billingRepository;
    public final ExecutorService executorService;
    public final Handler mainThreadHandler;

    public AppContainer() {
      billingDataSource =
          new BillingDataSource(
              GPAppApplication.this,
              BillingRepository.INAPP_SKUS,
              BillingRepository.SUBSCRIPTION_SKUS,
              BillingRepository.AUTO_CONSUME_SKUS,
              BillingRepository.NON_CONSUMABLE_SKUS);

      // Built after the data source because the repository wraps that same instance.
      billingRepository = new BillingRepository(billingDataSource);

      executorService = Executors.newCachedThreadPool();
      // An async handler posts to the main thread without waiting behind synchronous barriers.
      mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    }
  }
}
