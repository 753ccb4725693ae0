/*
 * Decides when to ask for a Play in-app review from the count of remote streaming sessions kept in
 * GlobalSettings. rate consults shouldShow, then requests a ReviewInfo and, on success, launches
 * the review flow on the given context. The context must be an Activity, because it is cast to
 * one. The outcomes of the flow are only logged.
 */
package com.obtazo.nmh.streamingapp.googlerate;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;

import org.apache.log4j.Logger;

public class RateManager {
    private static RateManager _instance = new RateManager();

    public static RateManager getInstance() {
        return _instance;
    }

    Logger Log4j = Logger.getLogger(RateManager.class);
    private boolean shouldShow() {
        long counter =  GlobalSettings.getInstance().getRemoteStreamingTimes();
        boolean showFirstTime = false;
        // The first prompt may come anywhere from 10 to 29 sessions, provided the flag is still
        // unset; for example, a count of 15 on a fresh install qualifies.
        if (counter >= 10 && counter < 30 && !GlobalSettings.getInstance().hasShowRateFirstTime()) {
            showFirstTime = true;
        }
        // Repeats every 30 sessions from 10: 40 gives (40-10)%30 = 0 and shows, while 25 gives 15
        // and does not. Counts below 10 give negative remainders and never match.
        boolean showSecondTime = (counter-10)%30 == 0;
        if (showFirstTime || showSecondTime) {
            // The flag is set on every prompt, which stops later counts from 10 to 29 from showing
            // it again.
            GlobalSettings.getInstance().setHasShowRateFirstTime(true);
            return true;
        }
        return false;
    }

    public void rate(Context context) {
        if (!shouldShow()) {
            return;
        }
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow((Activity)context, reviewInfo);
                flow.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // 启动评价弹窗失败回调
                        Log4j.info("启动应用内评价弹窗失败 " + e.toString());
                    }
                });
                flow.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // 启动应用内评价弹窗成功回调
                        Log4j.info("启动应用内评价弹窗成功 ");
                    }
                });
                flow.addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        // 启动应用内评价弹窗取消回调
                        Log4j.info("启动应用内评价弹窗取消 ");
                    }
                });
            } else {
                // Request failed; the error code is read but not handled.
                ((ReviewException) task.getException()).getErrorCode();
            }
        });
    }
}
