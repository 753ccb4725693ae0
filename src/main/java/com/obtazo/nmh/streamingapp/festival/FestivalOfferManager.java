/*
 * Keeps the festival promotion shown to users who have not bought every feature. init starts from
 * the offer cached in GlobalSettings and then fetches a fresh one on an io thread. It downloads
 * the background image to record its size, persists the offer, and hands it to the main thread,
 * where it replaces the field. canShowFestivalOffer checks the offer and its date window and, as a
 * side effect, stores the whole days left. The width, height and percentage getters dereference
 * the promotion unchecked, so they assume a prior true result from canShowFestivalOffer.
 */
package com.obtazo.nmh.streamingapp.festival;

import android.graphics.Bitmap;

import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.festival.entity.FestivalOfferInfo;
import com.obtazo.nmh.streamingapp.festival.entity.FestivalOfferPromotion;
import com.obtazo.nmh.streamingapp.festival.httpservice.FestivalOfferServiceImpl;
import com.obtazo.nmh.streamingapp.festival.httpservice.IFestivalOfferService;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import retrofit2.Call;

public class FestivalOfferManager {
    private static Logger log4j = Logger.getLogger(FestivalOfferManager.class);

    private static FestivalOfferManager INSTANCE = new FestivalOfferManager();

    public static FestivalOfferManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null until init loads a cached or fetched offer; while null, canShowFestivalOffer returns
     * false.
     */
    FestivalOfferInfo mFestivalOfferInfo;
    /**
     * Whole days until the end date, written only by a successful canShowFestivalOffer; it stays 0
     * before that and keeps the last value afterwards.
     */
    int daysLeft = 0;

    public void init() {
        if (InAppBillingStateManager.getInstance().isAllFeaturesAllowed()) {
            return;//All features already purchased, no festival offer needed.
        }
        // The cached copy stays in use if the fetch fails, returns nothing, or its image does not
        // load.
        mFestivalOfferInfo = GlobalSettings.getInstance().getFestivalOfferInfo();
        Observable.create((ObservableEmitter<FestivalOfferInfo> emitter) -> {
            IFestivalOfferService service = new FestivalOfferServiceImpl();
            try {
                Call<FestivalOfferInfo> festivalOffersCall = service.getFestivalOffer();
                FestivalOfferInfo info = festivalOffersCall.execute().body();
                // Any exception here, including from execute, goes to onError, which ignores it,
                // so the cached offer remains.
                if (info != null && info.getPromotion() != null && !info.getPromotion().getBackgroundUrl().isEmpty()) {
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(info.getPromotion().getBackgroundUrl());
                    // The offer is saved and emitted only when the image decodes, so a stored
                    // offer carries the positive size that canShowFestivalOffer requires.
                    if(bitmap != null) {
                        info.getPromotion().setWidth(bitmap.getWidth());
                        info.getPromotion().setHeight(bitmap.getHeight());
                        GlobalSettings.getInstance().setFestivalOfferInfo(info);
                        emitter.onNext(info);
                    }
                }
                // Completes whether or not an offer was emitted.
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FestivalOfferInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(FestivalOfferInfo festivalOfferInfo) {
                        // Runs on the main thread because of observeOn, so the field is replaced
                        // there.
                        mFestivalOfferInfo = festivalOfferInfo;
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public boolean canShowFestivalOffer() {
        if(mFestivalOfferInfo == null) {
            log4j.info("canShowFestivalOffer, mFestivalOfferInfo == null");
            return false;
        }

        FestivalOfferPromotion promotion = mFestivalOfferInfo.getPromotion();
        if(promotion == null) {
            log4j.info("canShowFestivalOffer, promotion == null");
            return false;
        }

        if(!promotion.isEnable() || promotion.getWidth() <= 0 || promotion.getHeight() <= 0 || promotion.getBackgroundUrl().isEmpty()) {
            log4j.info("canShowFestivalOffer, " + mFestivalOfferInfo.getPromotion().toString());
            return false;
        }

        // Both dates are parsed in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate;
        Date endDate;
        try {
            startDate = dateFormat.parse(promotion.getStartDate());
            endDate = dateFormat.parse(promotion.getEndDate());
        } catch (ParseException e) {
            // An unparseable start or end date hides the offer.
            return false;
        }

        Date nowDate = new Date(System.currentTimeMillis());
        // The bounds are inclusive: a time equal to the start or the end still counts as running.
        if ((nowDate.before(startDate) || nowDate.after(endDate))) {
            return false;
        }

        // Integer division truncates: an end 53 hours away gives 190,800,000 / 86,400,000 = 2, and
        // the final partial day gives 0.
        long daysLeftCount = (endDate.getTime() - nowDate.getTime())/(1000 * 60 * 60 * 24);
        daysLeft = (int)daysLeftCount;
        return true;
    }

    /**
     * Returns an empty string instead of null when the offer, promotion or URL is missing.
     */
    String getFestivalBackgroundUrl() {
        if(mFestivalOfferInfo != null && mFestivalOfferInfo.getPromotion() != null && mFestivalOfferInfo.getPromotion().getBackgroundUrl() != null) {
            return mFestivalOfferInfo.getPromotion().getBackgroundUrl();
        }
        return "";
    }

    int getBackgroundImageWidth() {
        return mFestivalOfferInfo.getPromotion().getWidth();
    }

    int getBackgroundImageHeight() {
        return mFestivalOfferInfo.getPromotion().getHeight();
    }

    String getPercentageOff() {
        return mFestivalOfferInfo.getPromotion().getSavedPercentage();
    }

    int getDaysLeft() {
        return daysLeft;
    }
}
