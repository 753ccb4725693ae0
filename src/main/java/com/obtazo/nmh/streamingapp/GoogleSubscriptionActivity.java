/*
 * Sells and displays the app's VIP plans through Google Play Billing. The screen lists features,
 * offers monthly, yearly, weekly and lifetime tiles, and shows any current purchase. In onCreate,
 * a serial-number or platinum entitlement skips billing entirely: the current plan is shown and
 * the tiles are hidden. Otherwise the billing chain runs in order: initIABilling connects, then
 * onBillingSetupFinished queries product details. Next, onProductDetailsResponse fills the tiles
 * and triggers refreshPurchasesAsync, and processPurchaseList verifies and acknowledges each
 * purchase before refreshPurchased redraws the screen. Every outcome is stored in mProgressResult,
 * which setWaitScreen reads to choose between the spinner, the main screen and the error screen.
 */
package com.obtazo.nmh.streamingapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.obtazo.commonandroid.NeroContract;
import com.obtazo.commonandroid.Utility;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.billing.PaymentActionListener;
import com.obtazo.nmh.billing.PaymentResult;
import com.obtazo.nmh.billing.Security;
import com.obtazo.nmh.billing.SerialNumberManager;
import com.obtazo.nmh.billing.SerialNumberPurchase;
import com.obtazo.nmh.streamingapp.common.SystemUtils;
import com.obtazo.nmh.streamingapp.widget.googlebilling.GoogleSubscriptionInfoView;
import com.obtazo.nmh.streamingapp.widget.googlebilling.GoogleSubscriptionView;
import com.obtazo.oauth.AccountApplication;
import com.obtazo.uicommon.activity.WebActivity;
import com.obtazo.uicommon.customcontroller.ListViewForScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * The activity is its own connection, purchase-update and product-details listener, so passing
 * this to the billing builder, startConnection and queryProductDetailsAsync routes every billing
 * callback back into the overrides below.
 */
public class GoogleSubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener{
    final static String TAG = "GoogleSubscriptio";
    /**
     * Log4j logger for debug messages, used alongside android.util.Log under TAG.
     */
    private static Logger Log4j = Logger.getLogger(GoogleSubscriptionActivity.class);

    /**
     * Created anew by each initIABilling call; the query, acknowledge and launch methods assume
     * initIABilling has already run.
     */
    private BillingClient billingClient;
    /**
     * Product ids queried as subscriptions; initIABilling refills this list on every call.
     */
    private final List<String> subSKUs = new ArrayList<>();
    /**
     * Product ids queried as one-time in-app products; initIABilling refills this list as well.
     */
    private final List<String> inAppSKUs = new ArrayList<>();

    /**
     * Set false before each connection attempt and true only when setup returns OK;
     * refreshPurchasesAsync does nothing while it is false.
     */
    boolean mBillingClientInitialized;
    
    /**
     * Outcome of loading the billing state: a success flag plus the code and message that
     * updateErrorUI puts on the error screen. The constructor is private, so instances come only
     * from the factory methods.
     */
    public static final class ProgressResult
    {
        boolean isSuccess;
        int errorCode;
        String errorMessage;
        
        boolean isSuccess(){return isSuccess;}
        int getErrorCode(){return errorCode;}
        String getErrorMessage(){return errorMessage;}
        private ProgressResult(final boolean result, final int errorCode, final String errorMessage)
        {
            isSuccess = result;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        /**
         * create the detail result information
         * @param result
         * @param errorCode
         * @param errorMessage
         */
        public static ProgressResult createResult(final boolean result, final int errorCode, final String errorMessage)
        {
            return new ProgressResult(result,errorCode,errorMessage);
        }

        /**
         * Code -1 with a generic message; this is the starting value of mProgressResult, so
         * setWaitScreen(false) shows the error screen until some load succeeds.
         */
        public static ProgressResult createFailedResult()
        {
            return createResult(false,-1,"Unknown error");
        }

        public static ProgressResult createSuccessfulResult()
        {
            return createResult(true,0,"");
        }
    }
    /**
     * Shared across the UI and billing callbacks. It becomes success in the serial-number path and
     * in refreshPurchased, and failure in failedOnMainThread and in the Play-services and
     * product-details error paths.
     */
    private ProgressResult mProgressResult = ProgressResult.createFailedResult();

    @BindView(R.id.screen_main)
    public ScrollView mUIScreenMain;
    @BindView(R.id.screen_error)
    public LinearLayout mUIScreenError;
    @BindView(R.id.screen_wait)
    public ProgressBar mUIScreenWait;

    @BindView(R.id.errorTitle)
    public TextView mUIErrorTitle;
    @BindView(R.id.errorSubtitle)
    public TextView mUIErrorSubtitle;

    @BindView(R.id.wrapperContract)
    public LinearLayout mUIWrapperContract;
    @BindView(R.id.wrapperSubs)
    public LinearLayout mUIWrapperSubscriptions;
    @BindView(R.id.subMonthlyView)
    public GoogleSubscriptionView mUIMonthlyView;
    /**
     * Holds the monthly_autorenew_spe product, which has no tile of its own. It is set only when
     * that id is in the product details, and updatePurchase moves it into the monthly tile once a
     * purchase of it is found.
     */
    GoogleSubscriptionView.UISubscription monthlySpecSub;
    @BindView(R.id.subYearlyView)
    public GoogleSubscriptionView mUIYearlyView;
    @BindView(R.id.subWeeklyView)
    public GoogleSubscriptionView mUIWeeklyView;
    @BindView(R.id.subLifeTimeView)
    public GoogleSubscriptionView mUILifeTimeView;

    @BindView(R.id.currentSubInfo)
    public GoogleSubscriptionInfoView mUICurrentSubInfo;

    @BindView(R.id.errorIcon)
    public ImageView mUIErrorIcon;
    @BindView(R.id.lstFeatures)
    public ListViewForScrollView mUILstFeatures;
    @BindView(R.id.txtTerms)
    public TextView mUITermsLinker;
    @BindView(R.id.txtPrivacyPolicy)
    public TextView mUIPrivacyLinker;
    @BindView(R.id.txtFAQ)
    public TextView mUIFAQLinker;

    @BindView(R.id.txt_google_play)
    TextView txtGooglePlay;
    @BindView(R.id.ll_container)
    LinearLayout llContainer;
    @BindView(R.id.ll_content_container)
    LinearLayout llContentContainer;

    private Unbinder mUnBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on API 26, when the helper reports the window as translucent or floating, the
        // helper adjusts orientation before anything else; the setRequestedOrientation override
        // below drops orientation requests in that same case.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (SystemUtils.isTranslucentOrFloating(this)) {
                SystemUtils.fixOrientation(this);
            }
        }
        // Phones are locked to portrait, while tablets keep the default orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_google_subscription);
        // Binding must follow setContentView so every @BindView field resolves; initUI, called
        // next, uses those fields.
        mUnBinder = ButterKnife.bind(this);

        // initialize the UI controls
        initUI();

        // True when no Google Store purchase is recorded and the account is platinum or a serial
        // number was bought. For example, a platinum account with no Play purchase takes this
        // branch, and billing is never started.
        boolean canUseSPE = !InAppBillingStateManager.getInstance().boughtFromGoogleStore() && (AccountApplication.getInstance().isPlatinumAccount() || InAppBillingStateManager.getInstance().boughtFromSerialNumber());
        if (canUseSPE) {
            // Success is set first so that setWaitScreen(false) below reveals the main screen
            // rather than the error screen.
            mProgressResult= ProgressResult.createSuccessfulResult();

            // Builds a placeholder purchase from an empty JSON object, choosing the yearly or
            // monthly product id from the serial-number subscription type; if the constructor
            // throws, purchase stays null and the info view is left unchanged.
            SerialNumberPurchase purchase = null;
            if (SerialNumberManager.getInstance().isYearlySubscription()) {
                try {
                    purchase = new SerialNumberPurchase("{}", "platinum_yearly_autorenew");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    purchase = new SerialNumberPurchase("{}", "platinum_monthly_autorenew");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (purchase != null) {
                mUICurrentSubInfo.setPurchasedSubscription(purchase);
            }
            // The plan tiles are hidden because this entitlement does not come from Google Play.
            mUIWrapperSubscriptions.setVisibility(View.GONE);

            setWaitScreen(false);
        }
        else {
            // initialize google IAP
            initIABilling();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the ButterKnife view bindings made in onCreate.
        if (mUnBinder != null) {
            mUnBinder.unbind();
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API 26 translucent or floating windows, every orientation request is dropped,
        // including the portrait lock from onCreate.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (SystemUtils.isTranslucentOrFloating(this)) {
                return;
            }
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    private void initUI()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Users who already have all features see a profile title, and everyone else sees the
        // join-VIP title.
        if (InAppBillingStateManager.getInstance().isAllFeaturesAllowed()) {
            toolbar.setTitle(R.string.my_profile);
        } else {
            toolbar.setTitle(R.string.join_vip);
        }
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorToolbarText));
        toolbar.setNavigationIcon(R.mipmap.ic_back_arrow);
        setSupportActionBar(toolbar);
        // The toolbar back arrow behaves the same as the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // apply the styles to the FAQ and terms and privacy linkers.
        mUITermsLinker.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // setFlags replaces the whole flag set with underline only, so anti-aliasing has to be
        // switched back on afterwards; the privacy and FAQ links repeat this pattern.
        mUITermsLinker.getPaint().setAntiAlias(true);
        
        mUIPrivacyLinker.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mUIPrivacyLinker.getPaint().setAntiAlias(true);


        mUIFAQLinker.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mUIFAQLinker.getPaint().setAntiAlias(true);
        // These padding values are raw pixels, because setPadding does not scale by density.
        mUIFAQLinker.setPadding(20,0,20,5);


        final String unlimitedStreaming = getResources().getString(R.string.Unlimited_Streaming);

        // Six fixed feature rows are built here. The list is disabled below so rows cannot be
        // tapped, and the ScrollView-aware list can sit inside mUIScreenMain.
        List<Feature> features = new ArrayList<>();
        features.add(new Feature(R.drawable.feature_youtube,unlimitedStreaming+" - YouTube",getResources().getString(R.string.youtube_vip_description)));
        features.add(new Feature(R.drawable.feature_unlimited_pc_nas,unlimitedStreaming+" - PC & NAS",getResources().getString(R.string.browse_stream)));
        features.add(new Feature(R.drawable.feature_playback,getResources().getString(R.string.More_Powerful_Playback),getResources().getString(R.string.Powerful_playback_detail)));
        features.add(new Feature(R.drawable.feature_vip,getResources().getString(R.string.VIP_Support),getResources().getString(R.string.VIP_Support_detail)));
        features.add(new Feature(R.drawable.feature_updates,getResources().getString(R.string.Upgrades_and_Updates_for_Life),getResources().getString(R.string.Upgrades_and_Updates_for_Life_detail)));
        features.add(new Feature(R.mipmap.resume,getResources().getString(R.string.resume_playback),getResources().getString(R.string.resume_playback_detail)));
        FeatureAdapter adapter = new FeatureAdapter(this,features);
        mUILstFeatures.setAdapter(adapter);
        mUILstFeatures.setEnabled(false);

        // initially scroll to top
        mUIScreenMain.smoothScrollTo(0,0);

        // Tablets get a fixed dialog-sized container taken from dimension resources. The casts
        // require llContainer to sit in a RelativeLayout and llContentContainer in a LinearLayout.
        if (getResources().getBoolean(R.bool.isTablet)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContainer.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.width_purchase_dialog_width);
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.width_purchase_dialog_height);
            llContainer.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) llContentContainer.getLayoutParams();
            layoutParams1.width = getResources().getDimensionPixelSize(R.dimen.width_purchase_dialog_inner_width);
            llContentContainer.setLayoutParams(layoutParams1);
        }

        String firstStr = getResources().getString(R.string.license_google_play_first);
        String secondStr = getResources().getString(R.string.license_google_play_second);
        // The two strings are joined with no separator, so any spacing must already be in the
        // resources.
        String license = firstStr + secondStr;
        txtGooglePlay.setText(license);

        // initUI always ends on the spinner; onTryAgain calls it again, so a retry returns to the
        // wait screen before reconnecting.
        setWaitScreen(true);
    }

    @OnClick(R.id.subMonthlyView)
    public void onSubMonthlyClicked()
    {
        // Each tile handler selects its own tile and clears the other three, so at most one tile
        // is selected at a time.
        mUIMonthlyView.setSelected(true);
        mUIWeeklyView.setSelected(false);
        mUIYearlyView.setSelected(false);
        mUILifeTimeView.setSelected(false);
    }

    @OnClick(R.id.subYearlyView)
    public void onSubYearlyClicked()
    {
        mUIMonthlyView.setSelected(false);
        mUIWeeklyView.setSelected(false);
        mUIYearlyView.setSelected(true);
        mUILifeTimeView.setSelected(false);
    }

    @OnClick(R.id.subWeeklyView)
    public void onSubWeeklyClicked()
    {
        mUIWeeklyView.setSelected(true);
        mUIMonthlyView.setSelected(false);
        mUIYearlyView.setSelected(false);
        mUILifeTimeView.setSelected(false);
    }

    @OnClick(R.id.subLifeTimeView)
    public void onSubLifeTimeClicked()
    {
        mUIWeeklyView.setSelected(false);
        mUIMonthlyView.setSelected(false);
        mUIYearlyView.setSelected(false);
        mUILifeTimeView.setSelected(true);
    }

    @OnClick(R.id.btnUpgrade)
    public void onUpgradeNowClicked()
    {
        // get the sku details.
        GoogleSubscriptionView selectedView = getSelectedSKU();
        // getSelectedSKU ignores tiles without loaded product details, so tapping before details
        // arrive, or after they fail, ends in a toast and no purchase flow.
        if (selectedView == null)
        {
            Log4j.debug("Error occured, no valid subscription");
            Toast.makeText(this,"Error occured, no valid subscription", Toast.LENGTH_LONG).show();
            return;
        }

        launchSubscriptionPurchaseFlow(selectedView.getUISubscription());
    }

    @OnClick(R.id.txtFAQ)
    public void onFAQClicked()
    {
        String url;
        // A German locale, matched case-insensitively on "de", opens the German help page; every
        // other language gets the default page.
        String lang = getResources().getConfiguration().locale.getLanguage();
        if(lang != null && lang.equalsIgnoreCase("de"))
            url = "https://help.example/?p=16187&lang=de";
        else
            url = "https://help.example/?p=16185";

        // Tablets open the page in an external browser through ACTION_VIEW, while phones use the
        // in-app WebActivity with the URL and back-button extras.
        if (getResources().getBoolean(R.bool.isTablet)) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } else {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("KEY_NOTIFICATION_URL", url);
            intent.putExtra("KEY_SHOW_BACK", true);
            startActivity(intent);
        }
    }

    @OnClick(R.id.txtPrivacyPolicy)
    public void onPrivacyPolicyClicked()
    {
        NeroContract.DisplayPrivateStatement(this);
    }

    @OnClick(R.id.txtTerms)
    public void onTermsClicked()
    {
        NeroContract.DisplayTermsOfService(this);
    }

    @OnClick(R.id.try_again)
    public void onTryAgain()
    {
        // Bound to the error screen's retry control: it rebuilds the UI, which restores the
        // spinner, then builds and connects a new billing client.
        initUI();
        initIABilling();
    }

    /*
     *   Launch the subscription purchase flow with Google Play server
     */
    private void launchSubscriptionPurchaseFlow(GoogleSubscriptionView.UISubscription uiSub) {
        BillingFlowParams.ProductDetailsParams productDetailsParams;

        ProductDetails productDetails = uiSub.getSkuDetails();
        // The product type decides the parameters. Subscriptions need the tile's offer token,
        // while in-app products such as platinum_lifetime are built without one.
        if(productDetails.getProductType().equalsIgnoreCase(BillingClient.SkuType.SUBS))
            productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(uiSub.getOfferToken()).build();
        else//inapp
            productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();

        // The list holds one entry, so each flow buys exactly one product.
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                new ArrayList<BillingFlowParams.ProductDetailsParams>();
        productDetailsParamsList.add(productDetailsParams);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The returned result only says whether the Play purchase UI could be launched; the
        // purchase outcome arrives later in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        // Handle the result.
        int responseCode = billingResult.getResponseCode();

        // A launch failure moves to the error screen, showing the library's response code and
        // debug message.
        if(responseCode != BillingClient.BillingResponseCode.OK){
            failedOnMainThread(billingResult.getResponseCode(),billingResult.getDebugMessage());
            Log.e(TAG, "Billing failed: + " + billingResult.getDebugMessage());
        }
    }

    //---------------------------------------基于Google新SDK的方法---------------------------------
    /**
     * set the wait screen
     * @param wait
     */
    void setWaitScreen(boolean wait) {
        // Async billing callbacks can arrive after the activity finishes, when onDestroy has
        // already unbound the views, so the method does nothing then.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // There are three display states. Waiting shows the spinner only; finished with success
        // shows the main screen; finished with failure shows the error screen, which is what
        // appears if mProgressResult still holds its initial failed value.
        if(!wait) {
            if(!mProgressResult.isSuccess()) {
                mUIScreenMain.setVisibility(View.GONE);
                mUIScreenError.setVisibility(View.VISIBLE);
            } else {
                mUIScreenMain.setVisibility(View.VISIBLE);
                mUIScreenError.setVisibility(View.GONE);
            }
        } else {
            mUIScreenMain.setVisibility(View.GONE);
            mUIScreenError.setVisibility(View.GONE);
        }

        mUIScreenWait.setVisibility(wait?View.VISIBLE:View.GONE);
    }

    /**
     * init the Google IAP.
     */
    private void initIABilling(){
        // 先检查Google服务是否正常.
        if(!Utility.checkGooglePlayServices(this, this, Integer.MIN_VALUE))
        {
            // 提示客户，Google服务不能正常工作。
            Log4j.debug("Google services are missing");
            // Without Play services the error screen shows code -1 and the billing-authentication
            // message. No client is created, so mBillingClientInitialized keeps its last value.
            mProgressResult = ProgressResult.createResult(false,-1,getResources().getString(R.string.authentication_billing));
            updateUI();
            setWaitScreen(false);
            return;
        }

        // 设置Google Play订单ID.
        List<String> skuIds = subSKUs;
        // Clearing first means a retry keeps exactly four subscription ids instead of appending
        // duplicates.
        skuIds.clear();
        skuIds.add("platinum_monthly_autorenew");
        skuIds.add("platinum_yearly_autorenew");
        skuIds.add("platinum_weekly_autorenew");
        skuIds.add("platinum_monthly_autorenew_spe");

        List<String> inAppSkuIds = inAppSKUs;
        // Cleared for the same reason, leaving the two in-app ids.
        inAppSkuIds.clear();
        inAppSkuIds.add("platinum_lifetime");
        inAppSkuIds.add("vip_festival_nsppro");


        // 初始化Google IAB
        mBillingClientInitialized = false;
        // The library requires enablePendingPurchases on the builder; pending purchases are later
        // skipped by the PURCHASED check in processPurchaseList.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);
    }

    private void updateUI() {
        if (isFinishing())
            return;

        // Takes the first purchased tile in the order monthly, yearly, weekly, lifetime; the value
        // is null when no tile holds a purchase.
        Purchase existingPurchase = getPurchasedSubscription();
        mUICurrentSubInfo.setPurchasedSubscription(existingPurchase);
        // When no loaded tile is selected, yearly is selected by default; this runs on every
        // redraw.
        if (getSelectedSKU() == null) {
            mUIYearlyView.setSelected(true);
        }

        mUIWrapperContract.setVisibility(View.VISIBLE);
        // With an existing purchase the plan tiles are hidden, and only the current-purchase info
        // remains.
        if (existingPurchase == null) {
            mUIWrapperSubscriptions.setVisibility(View.VISIBLE);
        } else {
            mUIWrapperSubscriptions.setVisibility(View.GONE);
        }
        updateErrorUI();
    }

    private void updateErrorUI()
    {
        // The code becomes the error title as text, so -1 displays as "-1". On success the labels
        // keep whatever text they had.
        if(!mProgressResult.isSuccess())
        {
            mUIErrorTitle.setText(""+mProgressResult.getErrorCode());
            mUIErrorSubtitle.setText(mProgressResult.getErrorMessage());
        }
    }

    private void showDialog(String title,String message)
    {
        if (isFinishing()) {
            return;
        }
        // The OK button has an empty listener, and pressing it just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // isFinishing is checked again right before show, because showing a dialog for an activity
        // that is finishing fails.
        if (isFinishing()) {
            return;
        }
        builder.create().show();
    }

    private Purchase getPurchasedSubscription()
    {
        // A tile counts only if it is valid, meaning its product details were loaded, and its
        // subscription holds a purchase.
        if(mUIMonthlyView.isValid() && mUIMonthlyView.getUISubscription().isPurchased())
            return mUIMonthlyView.getUISubscription().getPurchase();
        else if(mUIYearlyView.isValid() && mUIYearlyView.getUISubscription().isPurchased())
            return mUIYearlyView.getUISubscription().getPurchase();
        else if(mUIWeeklyView.isValid() && mUIWeeklyView.getUISubscription().isPurchased())
            return mUIWeeklyView.getUISubscription().getPurchase();
        else if(mUILifeTimeView.isValid() && mUILifeTimeView.getUISubscription().isPurchased())
            return mUILifeTimeView.getUISubscription().getPurchase();
        // else just return null, that means no purchased subscription found.
        return null;
    }

    private GoogleSubscriptionView getSelectedSKU()
    {
        // Validity is tested before the selection flag, so a tile that is selected but has no
        // product details is never returned.
        if(mUIMonthlyView.isValid() && mUIMonthlyView.isSelected())
            return mUIMonthlyView;
        else if(mUIYearlyView.isValid() && mUIYearlyView.isSelected())
            return mUIYearlyView;
        else if(mUIWeeklyView.isValid() && mUIWeeklyView.isSelected())
            return mUIWeeklyView;
        else if(mUILifeTimeView.isValid() && mUILifeTimeView.isSelected())
            return mUILifeTimeView;

        // else just return null, that means no selected subscription found.
        return null;
    }

    private void updatePurchase(Purchase purchase)
    {
        // The purchase goes to the state manager before the null check, so a null "no purchase"
        // result also reaches it.
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(purchase);

        if(purchase == null)
            return;

        // Only the first product id of the purchase is matched; a purchase with no ids changes
        // nothing further.
        List<String> skus = purchase.getProducts();
        if(skus.size() == 0) return;
        String sku = skus.get(0);
        // Relies on monthlySpecSub having been set by onProductDetailsResponse. The spe
        // subscription takes the purchase and replaces the monthly tile's content, so that tile
        // then shows the spe product.
        if(sku.equalsIgnoreCase("platinum_monthly_autorenew_spe")){
            monthlySpecSub.setPurchase(purchase);
            mUIMonthlyView.updateUISubscription(monthlySpecSub,0);
        }
        else if (mUIMonthlyView != null && mUIMonthlyView.isValid() && sku.contains(mUIMonthlyView.getUISubscription().getSku())) {
            mUIMonthlyView.getUISubscription().setPurchase(purchase);
        } else if (mUIYearlyView != null && mUIYearlyView.isValid() && sku.equals(mUIYearlyView.getUISubscription().getSku()))
            mUIYearlyView.getUISubscription().setPurchase(purchase);
        else if (mUIWeeklyView != null && mUIWeeklyView.isValid() && sku.equals(mUIWeeklyView.getUISubscription().getSku()))
            mUIWeeklyView.getUISubscription().setPurchase(purchase);
        else if (mUILifeTimeView != null && mUILifeTimeView.isValid() && (sku.equals(mUILifeTimeView.getUISubscription().getSku()) || sku.equals("vip_festival_nsppro")))
            mUILifeTimeView.getUISubscription().setPurchase(purchase);
    }

    private void queryProductDetailsAsync() {
        // The two queries report separately to onProductDetailsResponse, so it runs once with
        // in-app details and once with subscription details, and each OK call starts its own
        // refreshPurchasesAsync.
        queryInAppProductDetailsAsync();
        querySubProductDetailsAsync();
    }

    private void querySubProductDetailsAsync(){
        // One Product entry per subscription id; the old SkuType.SUBS constant has the same "subs"
        // value that the product API expects.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String id : subSKUs) {
            QueryProductDetailsParams.Product.Builder productDetail = QueryProductDetailsParams.Product.newBuilder();
            productDetail.setProductId(id);
            productDetail.setProductType(BillingClient.SkuType.SUBS);
            productList.add(productDetail.build());
        }

        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(productList);

        billingClient.queryProductDetailsAsync(params.build(), GoogleSubscriptionActivity.this);
    }

    private void queryInAppProductDetailsAsync(){
        // Same as the subscription query, but each entry is typed as a one-time in-app product.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String id : inAppSKUs) {
            QueryProductDetailsParams.Product.Builder productDetail = QueryProductDetailsParams.Product.newBuilder();
            productDetail.setProductId(id);
            productDetail.setProductType(BillingClient.SkuType.INAPP);
            productList.add(productDetail.build());
        }

        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(productList);

        billingClient.queryProductDetailsAsync(params.build(), GoogleSubscriptionActivity.this);
    }

    public void refreshPurchasesAsync()
    {
        // Skipped until setup has reported OK, because the client cannot run queries before that.
        if(!mBillingClientInitialized)
            return;
        QueryPurchasesParams queryPurchasesSubParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build();
        QueryPurchasesParams queryPurchasesInAppParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build();
        // Subscription purchases are queried first, and the in-app query starts only inside its
        // callback. Both lists are merged, for example one subscription plus zero in-app gives a
        // list of one. The list is processed only if both queries succeed; otherwise nothing
        // happens and the current screen stays.
        refreshPurchasedInfo(queryPurchasesSubParams, (subResult, subPurchases) -> {
            refreshPurchasedInfo(queryPurchasesInAppParams, (inAppResult, inAppPurchases) -> {
                List<Purchase> purchaseList = new ArrayList<>();
                if (subPurchases != null && subPurchases.size() > 0)
                    purchaseList.addAll(subPurchases);

                if (inAppPurchases != null && inAppPurchases.size() > 0)
                    purchaseList.addAll(inAppPurchases);
                if (subResult == PaymentResult.Successful && inAppResult == PaymentResult.Successful) {
                    processPurchaseList(purchaseList, null);
                }
            });
        });
    }

    /**
     * Converts the library's result into a PaymentResult: non-OK becomes ServiceNotAvailable with
     * a null list, and OK passes the purchases through.
     */
    private void refreshPurchasedInfo(QueryPurchasesParams params, PaymentActionListener purchaseListener){
        billingClient.queryPurchasesAsync(
                params,
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                        purchaseListener.onPaymentActionResult(PaymentResult.ServiceNotAvailable, null);
                    } else {
                        purchaseListener.onPaymentActionResult(PaymentResult.Successful, purchases);
                    }
                });
    }

    private boolean isSignatureValid(Purchase purchase) {
        // Checks the purchase's original JSON against its signature using the key held by
        // Security.
        return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    private void processPurchaseList(List<Purchase> purchases, List<String> skusToUpdate ){
        if(purchases != null) {
            // Pending and other non-PURCHASED entries are skipped outright. If every entry in a
            // non-empty list is skipped, refreshPurchased never runs, so the wait screen stays
            // visible.
            for (Purchase purchase : purchases) {
                // only completed purchases are handled
                if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                // A bad signature shows the error screen but the loop continues, so a later valid
                // purchase in the same list can still make refreshPurchased mark success.
                if(!isSignatureValid(purchase)) {
                    Log.d(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                    failedOnMainThread(-1, "Invalid signature on purchase. Check to make sure your public key is correct.");
                    continue;
                }
                // Unacknowledged purchases are acknowledged first, and the screen is refreshed
                // only if the acknowledgement returns OK and the purchase has at least one product
                // id.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            Set<String> skus = new HashSet<>();
                            List<String> purchaseSkus = purchase.getProducts();
                            for(String sku : purchaseSkus){
                                skus.add(sku);
                            }
                            if(skus.size() > 0){
                                refreshPurchased(purchase);
                            }
                        }
                    });
                }
                else {
                    refreshPurchased(purchase);
                }
            }
            // An empty list, like a null one, still reaches refreshPurchased(null), which marks
            // success with no purchase and shows the plan tiles.
            if(purchases.size() == 0)
                refreshPurchased(null);
        }
        else{
            refreshPurchased(null);
        }
    }

    private void refreshPurchased(Purchase purchase){
        // Posted to the UI thread so callers on any thread can use it. It marks success, applies
        // the purchase to the tiles, redraws, and leaves the wait screen; the activity checks for
        // finishing before doing so.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    mProgressResult = ProgressResult.createSuccessfulResult();
                    updatePurchase(purchase);
                    updateUI();
                    setWaitScreen(false);
                }
            }
        });
    }

    // BillingClient implements
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On OK the flag is set before querying details, so that the refreshPurchasesAsync later
        // triggered by onProductDetailsResponse is allowed to run; any other code shows the error
        // screen.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            mBillingClientInitialized = true;
            queryProductDetailsAsync();
        }
        else{
            failedOnMainThread(responseCode,billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    private void failedOnMainThread(int errCode, String errMsg){
        // Stores the failure and redraws on the UI thread; updateUI and setWaitScreen each check
        // on their own whether the activity is finishing.
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressResult = ProgressResult.createResult(false,errCode,errMsg);
                updateUI();
                setWaitScreen(false);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // OK hands the purchases to processPurchaseList. Already-owned only redraws from the
        // tiles' current state, and a cancel is only logged, leaving the main screen as it is. A
        // developer error shows a dialog, and every other code is ignored.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                //A null list indicates something has gone wrong, but you can still check the order ID in the logs.
                if(purchases != null)
                    processPurchaseList(purchases,null);
                else
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d(TAG, "onPurchasesUpdated: The user already owns this item");
                updateUI();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                showDialog(getResources().getString(R.string.app_name),getResources().getString(R.string.subscription_error_failed_to_purchase));
                break;
        }
    }

    final class Feature
    {
        /**
         * Drawable resource id, title and subtitle for one feature row.
         */
        int Resid;
        String Title;
        String Subtitle;

        Feature(int resid,String title,String subtitle)
        {
            Resid = resid;
            Title = title;
            Subtitle = subtitle;
        }
    }

    /**
     * Adapter over the fixed feature list; the item id is simply the row position.
     */
    final class FeatureAdapter extends BaseAdapter
    {
        private List<Feature> mFeatures;
        private Context mContext;

        FeatureAdapter(Context context,List<Feature> features)
        {
            mContext = context;
            mFeatures = features;
        }

        @Override
        public int getCount() {
            return mFeatures.size();
        }

        @Override
        public Object getItem(int position) {
            return mFeatures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the view-holder pattern: a row is inflated and its child views cached in the
            // tag only when no recycled view is given; otherwise the cached holder is reused and
            // just rebound.
            View view= convertView;
            ViewHolder holder;
            if(convertView == null)
            {
                view = getLayoutInflater().inflate(R.layout.layout_feature_item,parent, false);
                holder = new ViewHolder();
                holder.Icon = (ImageView)view.findViewById(R.id.imgIcon);
                holder.Title = (TextView)view.findViewById(R.id.txtTitle);
                holder.Subtitle = (TextView) view.findViewById(R.id.txtSubtitle);
                view.setTag(holder);
            }
            else
                holder = (ViewHolder) view.getTag();

            final Feature feature = (Feature) getItem(position);
            holder.Icon.setImageResource(feature.Resid);
            holder.Title.setText(feature.Title);
            holder.Subtitle.setText(feature.Subtitle);

            return view;
        }

        /**
         * Caches the icon, title and subtitle views of one inflated row.
         */
        protected class ViewHolder
        {
            ImageView Icon;
            TextView Title,Subtitle;
        }
    }

    // 获取服务器商品信息
    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, List<ProductDetails> productDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An OK response with no products is treated as failure with code OK, so the error
                // screen title reads "0".
                if(productDetailsList == null || productDetailsList.isEmpty()) {
                    failedOnMainThread(responseCode,billingResult.getDebugMessage());
                    break;
                }
                ProductDetails oldMonthlyDetails = null;
                ProductDetails monthlySpeDetails = null;
                ProductDetails yearlyDetails = null;
                ProductDetails weeklyDetails = null;
                ProductDetails lifetimeDetails = null;
                // Ids are matched case-insensitively. Because each response covers one product
                // type, a call fills either the lifetime tile or the subscription tiles, and ids
                // with no branch, such as vip_festival_nsppro, are ignored.
                for (ProductDetails productDetails : productDetailsList)
                {
                    String proID = productDetails.getProductId();
                    if (proID.equalsIgnoreCase("platinum_monthly_autorenew")) {
                        oldMonthlyDetails = productDetails;
                    } else if (proID.equalsIgnoreCase("platinum_yearly_autorenew")) {
                        yearlyDetails = productDetails;
                    } else if (proID.equalsIgnoreCase("platinum_weekly_autorenew")) {
                        weeklyDetails = productDetails;
                    } else if (proID.equalsIgnoreCase("platinum_lifetime")) {
                        lifetimeDetails = productDetails;
                    } else if (proID.equalsIgnoreCase("platinum_monthly_autorenew_spe")) {
                        monthlySpeDetails = productDetails;
                    }
                }

                // Each tile is updated only when its product appears in this response; the
                // purchase is null for now and is filled in by the purchase refresh that follows.
                if (oldMonthlyDetails != null) {
                    GoogleSubscriptionView.UISubscription monthlySub = new GoogleSubscriptionView.UISubscription(oldMonthlyDetails, null);
                    mUIMonthlyView.updateUISubscription(monthlySub, 0);
                }
                // The spe details are kept aside without a tile until updatePurchase finds a
                // purchase of that product.
                if (monthlySpeDetails != null) {
                    monthlySpecSub = new GoogleSubscriptionView.UISubscription(monthlySpeDetails, null);
                }

                if (yearlyDetails != null) {
                    GoogleSubscriptionView.UISubscription yearlySub = new GoogleSubscriptionView.UISubscription(yearlyDetails, null);
                    // The yearly saving is twelve monthly prices minus the yearly price, in
                    // micros. For example, monthly 4,990,000 and yearly 39,990,000 give 59,880,000
                    // minus 39,990,000, which is 19,890,000; the saving is 0 when this response
                    // has no monthly details.
                    double discount = (oldMonthlyDetails != null) ? (12 * mUIMonthlyView.getUISubscription().getPriceAmountMicros() - yearlySub.getPriceAmountMicros()) : 0;
                    mUIYearlyView.updateUISubscription(yearlySub, discount);
                }

                if (weeklyDetails != null) {
                    GoogleSubscriptionView.UISubscription weeklySub = new GoogleSubscriptionView.UISubscription(weeklyDetails, null);
                    mUIWeeklyView.updateUISubscription(weeklySub, 0);
                }

                // The lifetime tile is filled here; after the tile updates, refreshPurchasesAsync
                // reloads the owned purchases.
                if (lifetimeDetails != null) {
                    GoogleSubscriptionView.UISubscription lifetimeSub = new GoogleSubscriptionView.UISubscription(lifetimeDetails, null);
                    mUILifeTimeView.updateUISubscription(lifetimeSub, 0);
                }

                //check purchase status from server
                refreshPurchasesAsync();
                break;
            // Each of these failures shows the error screen with the generic ERROR code rather
            // than the actual response code, together with the library's debug message.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressResult = ProgressResult.createResult(false, BillingClient.BillingResponseCode.ERROR, debugMessage);
                        updateUI();
                        setWaitScreen(false);
                    }
                });
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // A cancel is only logged, and the wait screen is left as it is.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // These response codes are not expected.
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            // These unexpected codes, and any others, are ignored, so the wait screen stays
            // visible.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                break;
        }
    }
}
