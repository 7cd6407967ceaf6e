/*
 * Shows interstitial ads fetched in pages by an AdLoader, walking a cursor that all views of the
 * same placement share through a static map. initAds must run once, after inflation: it binds the
 * cursor, creates the loader and requests the first page. onGotAds then fills a per-view
 * index-to-ad cache and resumes a pending showNext. onGotEof either wraps the cursor back to 0 or
 * reports that no ads were found. showAd uses the banner layout when the ad has a banner image and
 * the image view exists; otherwise it binds the app details into the non-banner layout.
 */
package com.brarofen.ads.sdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.SdkServices;
import com.brarofen.ads.sdk.events.AdNoAdsFoundEvent;
import com.brarofen.ads.sdk.events.AdPresentEvent;
import com.brarofen.ads.sdk.events.DownloadEvent;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.initsteps.InstallBlocklist;
import com.brarofen.ads.sdk.initsteps.PackageBlocklist;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.requests.UrlRequest;
import com.brarofen.ads.sdk.utils.AdLoader;
import com.brarofen.ads.sdk.utils.AdViewBinders;
import com.brarofen.ads.sdk.utils.AdCallbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 插屏展示视图。
 *
 * 这个视图可以自动展示网络请求到的广告。
 */
public class InterstitialView extends FrameLayout implements AdLoader.AdLoadListener {

  /**
   * Cursors keyed by placement id and kept across instances, so a new view for a placement
   * continues where the previous one stopped; access is synchronized on the map itself.
   */
  private static final Map<String, AtomicInteger> sharedCounters = new HashMap<String, AtomicInteger>();

  AdLoader loader;
  private boolean presentReported = false;
  /**
   * Set when showNext found no cached ad; the next onGotAds clears it and calls showNext once.
   */
  private boolean awaitingAds = false;
  /**
   * Set when onGotEof wraps the cursor and cleared when an ad is shown, so a second end-of-stream
   * with no ad shown in between reports no ads instead of wrapping again.
   */
  private boolean wrappedSinceShow = false;
  /**
   * One past the highest index received, or -1 before any page; with cursor 0 the check in
   * showNext gives -1 - 0 < 5 and triggers the first fetch.
   */
  private int adCount = -1;
  private AtomicInteger nextIndex;
  private final SparseArray<Ad> adsByIndex = new SparseArray<Ad>();
  private View bannerView;
  private View nonBannerView;
  Ad currentAd;

  /**
   * Position of the latest event seen by onInterceptTouchEvent, in this view's coordinates,
   * truncated to int.
   */
  int touchX, touchY;

  /**
   * 从布局文件中创建并初始化 InterstitialView。
   *
   * @param context context
   * @param placement 广告位 id
   * @param parent 父视图
   * @return InterstitialView
   */
  public static InterstitialView inflate(Context context, String placement, ViewGroup parent) {
    // The layout root must be an InterstitialView or this cast fails; with attachToRoot false the
    // caller must add the view to a parent.
    InterstitialView interstitial = (InterstitialView) LayoutInflater.from(context).inflate(
        R.layout.interstitial, parent, false);
    interstitial.initAds(placement);
    return interstitial;
  }

  public InterstitialView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * 初始化广告的展示。
   *
   * @param placement 广告位 id
   */
  public void initAds(String placement) {
    initAds(placement, R.layout.confirm_download);
  }

  /**
   * 初始化广告的展示。
   *
   * @param placement 广告位 id
   * @param confirmationLayoutId 确认对话框布局 id
   */
  public void initAds(String placement, int confirmationLayoutId) {
    if (loader != null) {
      throw new IllegalStateException("multi initAds called");
    }

    // Synchronized so two views initializing the same placement at once share one AtomicInteger
    // instead of each storing its own.
    synchronized (sharedCounters) {
      if (sharedCounters.containsKey(placement)) {
        nextIndex = sharedCounters.get(placement);
      } else {
        nextIndex = new AtomicInteger(0);
        sharedCounters.put(placement, nextIndex);
      }
    }

    loader = new AdLoader(Ads.AdFormat.interstitial, placement, null, this);
    // Looked up before showNext because showAd reads these fields; either may be null if the
    // layout lacks it.
    bannerView = findViewById(R.id.wdj_ad_interstitial_banner);
    nonBannerView = findViewById(R.id.wdj_ad_interstitial_non_banner);
    // adsByIndex is empty on a new view, so this only sets awaitingAds and fetches 5 ads from the
    // shared cursor; the first ad appears in onGotAds.
    showNext();

    AdClickListener listener = new AdClickListener(this, confirmationLayoutId);
    if (bannerView != null) {
      bannerView.setOnClickListener(listener);
    }
    if (nonBannerView != null) {
      nonBannerView.setOnClickListener(listener);
    }
  }

  /**
   * 为关闭按钮监听事件。
   */
  public void setCloseButtonClickListener(OnClickListener onClick) {
    // Works only after initAds has set bannerView and nonBannerView; the close buttons become
    // visible only once a listener is given.
    CloseButtonListener listener = new CloseButtonListener(this, onClick);
    if (bannerView != null) {
      View closeButton = bannerView.findViewById(R.id.wdj_ad_close);
      if (closeButton != null) {
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(listener);
      }
    }
    if (nonBannerView != null) {
      View closeButton = nonBannerView.findViewById(R.id.wdj_ad_close);
      if (closeButton != null) {
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(listener);
      }
    }
  }

  private void showAd(Ad ad) {
    if (ad == null) {
      return;
    }

    currentAd = ad;

    // 0. 上报展示事件
    SdkServices.eventBus.post(MuceActivityEvent.ofAd(1, ad));
    // Marking the bid as shown feeds the canShow check that pickNextAd applies to later ads.
    SdkServices.bidTracker.markShown(ad.bidId);

    // 1. 根据 ad 内容，设置广告 view, 显示广告
    View bannerView = this.bannerView;
    View nonBannerView = this.nonBannerView;

    // Both layouts are hidden first, so only the one chosen below ends up visible.
    if (bannerView != null) {
      bannerView.setVisibility(View.GONE);
    }
    if (nonBannerView != null) {
      nonBannerView.setVisibility(View.GONE);
    }

    // 2. 上报 impr 事件
    if (!TextUtils.isEmpty(ad.imprUrl)) {
      UrlRequest pixelRequest = new UrlRequest(ad.imprUrl);
      pixelRequest.execute(AdCallbacks.DEFAULT);
    }

    // The banner path needs a non-empty banner array, a banner layout and an ImageView; it loads
    // only the first URL and returns early, so the non-banner binders never run.
    if (ad.banner != null && ad.banner.length > 0 && bannerView != null) {
      View imageView = findViewById(R.id.wdj_ad_interstitial_banner_img);
      if (imageView instanceof ImageView) {
        bannerView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        String url = ad.banner[0];
        SdkServices.picasso.load(url).into((ImageView) imageView, new BannerImageCallback(this));
        return;
      }
    }

    if (nonBannerView != null) {
      nonBannerView.setVisibility(View.VISIBLE);

      AdViewBinders.iconBinder.bind(ad, nonBannerView);
      AdViewBinders.titleBinder.bind(ad, nonBannerView);
      AdViewBinders.descriptionBinder.bind(ad, nonBannerView);
      AdViewBinders.downloadCountBinder.bind(ad, nonBannerView);
      AdViewBinders.sizeBinder.bind(ad, nonBannerView);

      View installButton = findViewById(R.id.wdj_ad_install);
      if (installButton != null) {
        installButton.setOnClickListener(new InstallClickListener(this, ad));
      }
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registered only while attached, so download events reach this view only while it is on
    // screen.
    SdkServices.eventBus.register(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    SdkServices.eventBus.unregister(this);
  }

  @Subscribe
  public void onDownloadEvent(DownloadEvent event) {
    // Deferred through the view's message queue so the refresh runs on the UI thread whatever
    // thread posted the event.
    post(new DownloadRefreshRunnable(this));
  }

  @Override
  public void onGotAds(List<Ad> ads, int startIndex, int count) {
    // pass ads
    for (int i = 0, j = startIndex; i < count; i++, j++) {
      // Page entries map to absolute indexes; startIndex 5 with count 3 fills 5, 6 and 7, and
      // adCount becomes at least 8.
      adsByIndex.put(j, ads.get(i));
    }
    adCount = Math.max(adCount, startIndex + count);

    if (awaitingAds) {
      awaitingAds = false;
      showNext();
    }

    // Posted at most once per view, on the first page received.
    if (!presentReported) {
      presentReported = true;
      SdkServices.eventBus.post(new AdPresentEvent(Ads.AdFormat.interstitial, loader.placementId, loader.tag));
    }
  }

  private Ad pickNextAd() {
    Ad ad;

    // Advances the shared cursor past every ad it inspects and skips ads the bid tracker rejects
    // or whose package is on either blocklist; it stops at the first acceptable ad, or returns
    // null at the first uncached index. Example: cursor 2, ad 2 blocklisted, ad 3 acceptable gives
    // ad 3 and cursor 4.
    for (;;) {
      ad = adsByIndex.get(nextIndex.get());
      if (ad == null) {
        break;
      }

      nextIndex.incrementAndGet();

      if (!SdkServices.bidTracker.canShow(ad.bidId)) {
        continue;
      }

      if (!(PackageBlocklist.packageNames.contains(ad.packageName)
          || InstallBlocklist.packageNames.contains(ad.packageName))) {
        break;
      }
    }

    return ad;
  }

  @Override
  public void onGotEof(String message, Throwable reason) {
    // At end of stream, a cursor that has moved wraps to 0 to cycle through cached ads. No-ads is
    // reported when the cursor is already at 0, or when the last wrap showed no ad.
    if (nextIndex.get() != 0 && !wrappedSinceShow) {
      wrappedSinceShow = true;
      nextIndex.set(0);
      showNext();
    } else {
      SdkServices.eventBus.post(new AdNoAdsFoundEvent(Ads.AdFormat.interstitial, loader.placementId, loader.tag,
          message, reason));
      SdkServices.eventBus.post(MuceActivityEvent.ofFailure(1, loader.placementId, reason));
    }
  }

  public void showNext() {
    Ad ad = pickNextAd();

    if (ad == null) {
      awaitingAds = true;
    } else {
      wrappedSinceShow = false;
      showAd(ad);
    }

    // Prefetches when fewer than 5 cached ads lie ahead; adCount 10 and cursor 6 give 4 < 5, so
    // fetch(6, 5) runs.
    if (adCount - nextIndex.get() < 5) {
      loader.fetch(nextIndex.get(), 5);
    }
  }


  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Only records the position; the super call decides interception, so children still get their
    // clicks.
    touchX = (int) event.getX();
    touchY = (int) event.getY();
    return super.onInterceptTouchEvent(event);
  }
}
