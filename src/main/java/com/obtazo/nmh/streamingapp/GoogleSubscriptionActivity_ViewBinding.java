/*
 * Wires the view fields and click handlers of GoogleSubscriptionActivity to views found under a
 * root view, and undoes that wiring on unbind. The constructor looks up each required view by id
 * and casts it into the activity's field. For clickable views it also keeps the view in a private
 * field and sets a debouncing listener that calls the matching activity method. unbind nulls the
 * activity's fields, removes each listener and drops the held views. It works once per binding: a
 * second call finds no target and throws.
 */
package com.obtazo.nmh.streamingapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obtazo.nmh.streamingapp.widget.googlebilling.GoogleSubscriptionInfoView;
import com.obtazo.nmh.streamingapp.widget.googlebilling.GoogleSubscriptionView;
import com.obtazo.uicommon.customcontroller.ListViewForScrollView;

public class GoogleSubscriptionActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled here; unbind sets this to null, and that is how a repeated
   * unbind is detected.
   */
  private GoogleSubscriptionActivity target;

  /**
   * Clickable views are kept only so unbind can remove their listeners, since a listener holds a
   * reference to the activity through target.
   */
  private View lifeTimeViewBound;

  private View monthlyViewBound;

  private View yearlyViewBound;

  private View weeklyViewBound;

  private View termsViewBound;

  private View privacyViewBound;

  private View faqViewBound;

  private View upgradeButtonBound;

  private View tryAgainBound;

  /**
   * Binds against the activity's window decor view, so every id must already exist in the content
   * the activity has set. Required lookups throw when an id is missing, so this must run after
   * setContentView.
   */
  public GoogleSubscriptionActivity_ViewBinding(GoogleSubscriptionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup is a required one, so a missing id or a view of the wrong type stops binding with
   * an exception whose message is built from the description string naming the field and method.
   */
  public GoogleSubscriptionActivity_ViewBinding(final GoogleSubscriptionActivity target,
      View source) {
    this.target = target;

    View view;
    target.mUIWrapperSubscriptions = Utils.findRequiredViewAsType(source, R.id.wrapperSubs, "field 'mUIWrapperSubscriptions'", LinearLayout.class);
    target.mUICurrentSubInfo = Utils.findRequiredViewAsType(source, R.id.currentSubInfo, "field 'mUICurrentSubInfo'", GoogleSubscriptionInfoView.class);
    // Clickable views follow four steps: find the view once, cast it into the activity field,
    // remember it in a bound field for unbind, then attach the listener. The description names
    // both field and method, so a failure points at either.
    view = Utils.findRequiredView(source, R.id.subLifeTimeView, "field 'mUILifeTimeView' and method 'onSubLifeTimeClicked'");
    target.mUILifeTimeView = Utils.castView(view, R.id.subLifeTimeView, "field 'mUILifeTimeView'", GoogleSubscriptionView.class);
    lifeTimeViewBound = view;
    // A debouncing listener ignores clicks that fire in quick succession, so a double tap calls
    // onSubLifeTimeClicked once instead of starting two purchase flows.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubLifeTimeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.subMonthlyView, "field 'mUIMonthlyView' and method 'onSubMonthlyClicked'");
    target.mUIMonthlyView = Utils.castView(view, R.id.subMonthlyView, "field 'mUIMonthlyView'", GoogleSubscriptionView.class);
    monthlyViewBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubMonthlyClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.subYearlyView, "field 'mUIYearlyView' and method 'onSubYearlyClicked'");
    target.mUIYearlyView = Utils.castView(view, R.id.subYearlyView, "field 'mUIYearlyView'", GoogleSubscriptionView.class);
    yearlyViewBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubYearlyClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.subWeeklyView, "field 'mUIWeeklyView' and method 'onSubWeeklyClicked'");
    target.mUIWeeklyView = Utils.castView(view, R.id.subWeeklyView, "field 'mUIWeeklyView'", GoogleSubscriptionView.class);
    weeklyViewBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubWeeklyClicked();
      }
    });
    // Views with no click handler are found and cast in one call and are not remembered here,
    // because unbind only has to null the activity's field.
    target.mUILstFeatures = Utils.findRequiredViewAsType(source, R.id.lstFeatures, "field 'mUILstFeatures'", ListViewForScrollView.class);
    target.mUIScreenMain = Utils.findRequiredViewAsType(source, R.id.screen_main, "field 'mUIScreenMain'", ScrollView.class);
    target.mUIScreenError = Utils.findRequiredViewAsType(source, R.id.screen_error, "field 'mUIScreenError'", LinearLayout.class);
    target.mUIScreenWait = Utils.findRequiredViewAsType(source, R.id.screen_wait, "field 'mUIScreenWait'", ProgressBar.class);
    target.mUIErrorIcon = Utils.findRequiredViewAsType(source, R.id.errorIcon, "field 'mUIErrorIcon'", ImageView.class);
    target.mUIErrorTitle = Utils.findRequiredViewAsType(source, R.id.errorTitle, "field 'mUIErrorTitle'", TextView.class);
    target.mUIErrorSubtitle = Utils.findRequiredViewAsType(source, R.id.errorSubtitle, "field 'mUIErrorSubtitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.txtTerms, "field 'mUITermsLinker' and method 'onTermsClicked'");
    target.mUITermsLinker = Utils.castView(view, R.id.txtTerms, "field 'mUITermsLinker'", TextView.class);
    termsViewBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.txtPrivacyPolicy, "field 'mUIPrivacyLinker' and method 'onPrivacyPolicyClicked'");
    target.mUIPrivacyLinker = Utils.castView(view, R.id.txtPrivacyPolicy, "field 'mUIPrivacyLinker'", TextView.class);
    privacyViewBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrivacyPolicyClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.txtFAQ, "field 'mUIFAQLinker' and method 'onFAQClicked'");
    target.mUIFAQLinker = Utils.castView(view, R.id.txtFAQ, "field 'mUIFAQLinker'", TextView.class);
    faqViewBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFAQClicked();
      }
    });
    target.mUIWrapperContract = Utils.findRequiredViewAsType(source, R.id.wrapperContract, "field 'mUIWrapperContract'", LinearLayout.class);
    target.txtGooglePlay = Utils.findRequiredViewAsType(source, R.id.txt_google_play, "field 'txtGooglePlay'", TextView.class);
    target.llContainer = Utils.findRequiredViewAsType(source, R.id.ll_container, "field 'llContainer'", LinearLayout.class);
    target.llContentContainer = Utils.findRequiredViewAsType(source, R.id.ll_content_container, "field 'llContentContainer'", LinearLayout.class);
    // The upgrade and try-again buttons have no activity field; only their click methods are
    // bound, so the view is held here solely so unbind can clear its listener.
    view = Utils.findRequiredView(source, R.id.btnUpgrade, "method 'onUpgradeNowClicked'");
    upgradeButtonBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpgradeNowClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.try_again, "method 'onTryAgain'");
    tryAgainBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTryAgain();
      }
    });
  }

  /**
   * Target is read and cleared before anything else, so a second call throws instead of touching
   * views that were already released.
   */
  @Override
  public void unbind() {
    GoogleSubscriptionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to its views, so they can be collected
    // while the activity object still exists.
    target.mUIWrapperSubscriptions = null;
    target.mUICurrentSubInfo = null;
    target.mUILifeTimeView = null;
    target.mUIMonthlyView = null;
    target.mUIYearlyView = null;
    target.mUIWeeklyView = null;
    target.mUILstFeatures = null;
    target.mUIScreenMain = null;
    target.mUIScreenError = null;
    target.mUIScreenWait = null;
    target.mUIErrorIcon = null;
    target.mUIErrorTitle = null;
    target.mUIErrorSubtitle = null;
    target.mUITermsLinker = null;
    target.mUIPrivacyLinker = null;
    target.mUIFAQLinker = null;
    target.mUIWrapperContract = null;
    target.txtGooglePlay = null;
    target.llContainer = null;
    target.llContentContainer = null;

    // Removing each listener breaks the link from the view back to the activity, which the
    // anonymous listener keeps through the captured target.
    lifeTimeViewBound.setOnClickListener(null);
    lifeTimeViewBound = null;
    monthlyViewBound.setOnClickListener(null);
    monthlyViewBound = null;
    yearlyViewBound.setOnClickListener(null);
    yearlyViewBound = null;
    weeklyViewBound.setOnClickListener(null);
    weeklyViewBound = null;
    termsViewBound.setOnClickListener(null);
    termsViewBound = null;
    privacyViewBound.setOnClickListener(null);
    privacyViewBound = null;
    faqViewBound.setOnClickListener(null);
    faqViewBound = null;
    upgradeButtonBound.setOnClickListener(null);
    upgradeButtonBound = null;
    tryAgainBound.setOnClickListener(null);
    tryAgainBound = null;
  }
}
