package com.obtazo.uicommon.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.commonandroid.Configuration;
import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.fragment.model.AboutInfo;

import java.util.Calendar;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class AboutFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is non-null only while the
     * fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM = "param";
    private TextView mAppInfoTextView;
    private TextView mAllrightTextView;

    /**
     * Null unless the fragment was built through newInstance; setupView and setVersion dereference
     * it, so other construction paths fail when the view is created.
     */
    private AboutInfo mAboutInfo;
    private OnFragmentIconClickedListener mIconListener;
    /**
     * Start time in milliseconds of the current tap burst, with 0 meaning no burst. It is shared
     * by onIconClicked and onTestChannel, so taps on the icon and on the channel label add to the
     * same count.
     */
    private long mCurrentTime = 0;
    private int mCurrentCount = 0;
    /**
     * Static, so the subscription state outlives this fragment instance but not the process; it
     * starts false, so the first trigger after launch subscribes rather than unsubscribes.
     */
    private static boolean isRegisteredToTest;

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the values into arguments rather than fields so the system can restore them when it
     * recreates the fragment through the empty constructor.
     */
    public static AboutFragment newInstance(int iconResId, String appName, String appVersion) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        AboutInfo info = new AboutInfo(iconResId, appName, appVersion);
        args.putSerializable(ARG_PARAM, info);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is kept only in memory and cleared in onDestroy, so a recreated fragment has
     * none until this is called again.
     */
    public void registerIconClickedListener(OnFragmentIconClickedListener listener)
    {
        mIconListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mAboutInfo stays null, and the view setup later throws.
        if (getArguments() != null) {
            mAboutInfo = (AboutInfo)getArguments().getSerializable(ARG_PARAM);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIconListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    /**
     * Forwards the URI to the host only while attached; after onDetach the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view lookups below assign mAppInfoTextView and mAllrightTextView, which setVersion
        // and setCopyright at the end depend on, so those two calls must stay after the
        // assignments.
        setupView(view);
        mAppInfoTextView = (TextView) view.findViewById(R.id.txtAppVersion);

        TextView txt = view.findViewById(R.id.txtCopyright);
        // Substitutes the [TIME_END] placeholder in the string resource with the current calendar
        // year, formatted as plain decimal digits through string concatenation.
        txt.setText(getString(R.string.common_copyright_2018_nero_ag_and_its_licensors)
                .replace("[TIME_END]", Calendar.getInstance().get(Calendar.YEAR)+""));
        mAllrightTextView = (TextView) view.findViewById(R.id.txtAllRight);


        TextView eula = (TextView) view.findViewById(R.id.txtEula);
        eula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEULAClicked(view);
            }
        });

        TextView privacy = (TextView) view.findViewById(R.id.txtPrivacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrivateStatementClicked(view);
            }
        });

        setVersion();
        setCopyright();
    }

    /**
     * Sets the icon image from AboutInfo and wires two tap handlers: the icon goes to
     * onIconClicked, and the channel label goes to onTestChannel.
     */
    private void setupView(View rootView) {

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageViewIcon);
        imageView.setImageResource(mAboutInfo.getIconResId());

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIconClicked(view);
            }
        });

        ((TextView)rootView.findViewById(R.id.textview_channel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTestChannel(view);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interaction interface; attaching to any other context throws
        // immediately rather than failing later on a null listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void setCopyright() {
       // Styles every occurrence of the site text inside the rights notice as an underlined,
       // non-bold link with the given normal and pressed colors. Tapping it opens the site through
       // an ACTION_VIEW intent.
       Link link = new Link("www.vendor.example")
                .setTextColor(Color.parseColor("#007aff"))
                .setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C"))
                .setHighlightAlpha(.4f)
                .setUnderlined(true)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.vendor.example/"));
                        startActivity(intent);
                    }
                });

        // LinkBuilder applies the link to the text already in mAllrightTextView, so the notice
        // text must contain the matched string for anything to become clickable.
        LinkBuilder.on(mAllrightTextView).addLink(link).build();
    }


    private void setVersion()
    {
        mAppInfoTextView.setText(mAboutInfo.getAppName() + " " + mAboutInfo.getAppVersion());
    }

    /**
     * Matches on country and language only, ignoring variant and script. A null argument gives
     * false instead of throwing. Language-only constants such as Locale.GERMAN have an empty
     * country, so they match only a default locale whose country is also empty.
     */
    private boolean isEqual(Locale x, Locale y) {
        if (x == null) return false;
        if (y == null) return false;

        return x.getCountry().equals(y.getCountry()) && x.getLanguage().equals(y.getLanguage());
    }

    /**
     * EULA pages per language, differing only in the language segment of the path.
     */
    private static final String RootUrl_EN = "http://www.vendor.example/eng/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_DE = "http://www.vendor.example/deu/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_ES = "http://www.vendor.example/esp/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_FR = "http://www.vendor.example/fra/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_IT = "http://www.vendor.example/ita/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_JP = "http://www.vendor.example/jpn/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_KO = "http://www.vendor.example/kor/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_NL = "http://www.vendor.example/nld/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_PL = "http://www.vendor.example/plk/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_BR = "http://www.vendor.example/ptb/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_RU = "http://www.vendor.example/rus/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_CN = "http://www.vendor.example/chs/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_TW = "http://www.vendor.example/cht/corp-legal/end-user-agreement.php?viewmode=blank";

    /**
     * Picks the EULA page from the default locale; the first matching branch wins, and anything
     * unmatched falls back to English.
     */
    private void onEULAClicked(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Locale current = Locale.getDefault();
        // isEqual needs both language and country to match. For example, de_AT fails GERMANY (AT
        // versus DE) and GERMAN (AT versus empty), so it ends in the English fallback.
        if (isEqual(current, Locale.US)) {
            intent.setData(Uri.parse(RootUrl_EN));
        }else if (current.toString().startsWith("en_AU")) {
            intent.setData(Uri.parse(RootUrl_EN));
        }else if (isEqual(current, Locale.GERMANY) || isEqual(current, Locale.GERMAN)) {
            intent.setData(Uri.parse(RootUrl_DE));
        }else if (current.toString().startsWith("es_ES")) {
            intent.setData(Uri.parse(RootUrl_ES));
        }
        else if (isEqual(current, Locale.FRENCH) || isEqual(current, Locale.FRANCE)) {
            intent.setData(Uri.parse(RootUrl_FR));
        }
        else if (current.equals(Locale.CANADA_FRENCH)) {
            intent.setData(Uri.parse(RootUrl_FR));
        }
        else if (isEqual(current, Locale.ITALIAN) || isEqual(current, Locale.ITALY)) {
            intent.setData(Uri.parse(RootUrl_IT));
        }
        else if (isEqual(current, Locale.JAPANESE) || isEqual(current, Locale.JAPAN)) {
            intent.setData(Uri.parse(RootUrl_JP));
        }
        else if (isEqual(current, Locale.KOREAN) || isEqual(current, Locale.KOREA)) {
            intent.setData(Uri.parse(RootUrl_KO));
        }
        else if (current.toString().startsWith("nl_NL") || current.toString().startsWith("nl_AW")) {
            intent.setData(Uri.parse(RootUrl_NL));
        }
        else if (current.toString().startsWith("pl_PL")) {
            intent.setData(Uri.parse(RootUrl_PL));
        }
        else if (current.toString().startsWith("pt_BR")) {
            intent.setData(Uri.parse(RootUrl_BR));
        }
        else if (current.toString().startsWith("ru_RU")) {
            intent.setData(Uri.parse(RootUrl_RU));
        }
        else if (isEqual(current, Locale.SIMPLIFIED_CHINESE)) {
            intent.setData(Uri.parse(RootUrl_CN));
        }
        else if (isEqual(current, Locale.TAIWAN)) {
            intent.setData(Uri.parse(RootUrl_TW));
        }
        else {
            intent.setData(Uri.parse(RootUrl_EN));
        }

        // startActivity throws ActivityNotFoundException if no installed app handles the web URI.
        startActivity(intent);
    }

    /**
     * Privacy pages, with the same language segments as the EULA pages.
     */
    private static final String PrivacyUrl_EN = "http://www.vendor.example/eng/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_DE = "http://www.vendor.example/deu/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_ES = "http://www.vendor.example/esp/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_FR = "http://www.vendor.example/fra/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_IT = "http://www.vendor.example/ita/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_JP = "http://www.vendor.example/jpn/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_KO = "http://www.vendor.example/kor/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_NL = "http://www.vendor.example/nld/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_PL = "http://www.vendor.example/plk/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_BR = "http://www.vendor.example/ptb/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_RU = "http://www.vendor.example/rus/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_CN = "http://www.vendor.example/chs/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_TW = "http://www.vendor.example/cht/corp-legal/privacy.php?viewmode=blank";

    /**
     * Uses the same locale branches, in the same order, as onEULAClicked, so a change to one
     * mapping needs the same change in the other.
     */
    private void onPrivateStatementClicked(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Locale current = Locale.getDefault();
        if (isEqual(current, Locale.US)) {
            intent.setData(Uri.parse(PrivacyUrl_EN));
        }
        else if (current.toString().startsWith("en_AU")) {
            intent.setData(Uri.parse(PrivacyUrl_EN));
        }
        else if (isEqual(current, Locale.GERMANY) || isEqual(current, Locale.GERMAN)) {
            intent.setData(Uri.parse(PrivacyUrl_DE));
        }
        else if (current.toString().startsWith("es_ES")) {
            intent.setData(Uri.parse(PrivacyUrl_ES));
        }
        else if (isEqual(current, Locale.FRENCH) || isEqual(current, Locale.FRANCE)) {
            intent.setData(Uri.parse(PrivacyUrl_FR));
        }
        else if (current.equals(Locale.CANADA_FRENCH)) {
            intent.setData(Uri.parse(PrivacyUrl_FR));
        }
        else if (isEqual(current, Locale.ITALIAN) || isEqual(current, Locale.ITALY)) {
            intent.setData(Uri.parse(PrivacyUrl_IT));
        }
        else if (isEqual(current, Locale.JAPANESE) || isEqual(current, Locale.JAPAN)) {
            intent.setData(Uri.parse(PrivacyUrl_JP));
        }
        else if (isEqual(current, Locale.KOREAN) || isEqual(current, Locale.KOREA)) {
            intent.setData(Uri.parse(PrivacyUrl_KO));
        }
        else if (current.toString().startsWith("nl_NL") || current.toString().startsWith("nl_AW")) {
            intent.setData(Uri.parse(PrivacyUrl_NL));
        }
        else if (current.toString().startsWith("pl_PL")) {
            intent.setData(Uri.parse(PrivacyUrl_PL));
        }
        else if (current.toString().startsWith("pt_BR")) {
            intent.setData(Uri.parse(PrivacyUrl_BR));
        }
        else if (current.toString().startsWith("ru_RU")) {
            intent.setData(Uri.parse(PrivacyUrl_RU));
        }
        else if (isEqual(current, Locale.SIMPLIFIED_CHINESE)) {
            intent.setData(Uri.parse(PrivacyUrl_CN));
        }
        else if (isEqual(current, Locale.TAIWAN)) {
            intent.setData(Uri.parse(PrivacyUrl_TW));
        }
        else {
            intent.setData(Uri.parse(PrivacyUrl_EN));
        }

        startActivity(intent);
    }

    /**
     * Counts taps inside a 2-second window measured from the first tap of a burst, not from the
     * previous tap.
     */
    private void onIconClicked(View view) {
        final long CLICK_TIME_PERIOD = 2 * 1000; //2s
        // With mCurrentTime at 0, the difference is the full epoch time, so a fresh tap always
        // takes the else branch and starts a new burst.
        if ((System.currentTimeMillis() - mCurrentTime) < CLICK_TIME_PERIOD) {
            mCurrentCount++;
            // For example, taps at 0, 0.4, 0.8, 1.2 and 1.6 seconds bring the count to 5 and fire
            // the listener. A sixth tap at 2.1 seconds would instead have started a new burst with
            // the count at 1.
            if (mCurrentCount >= 5) {
                mCurrentCount = 0;
                mCurrentTime = 0;
                if ( mIconListener!= null) {
                    mIconListener.onIconClicked5Times();
                }
            }
        }else {
            // Starts a burst and counts the current tap as the first.
            mCurrentTime = System.currentTimeMillis();
            mCurrentCount = 1;
        }
    }

    /**
     * Works the same way as onIconClicked, but needs 10 taps within 2 seconds of the burst's first
     * tap, and it shares the same time and count fields.
     */
    public void onTestChannel(View view) {
        final long CLICK_TIME_PERIOD = 2 * 1000; //2s
        if ((System.currentTimeMillis() - mCurrentTime) < CLICK_TIME_PERIOD) {
            mCurrentCount++;
            if (mCurrentCount >= 10) {
                mCurrentCount = 0;
                mCurrentTime = 0;

                // Debug mode is only ever switched on here, and every tenth-tap trigger sets it
                // again.
                Configuration.IsDebugMode = true;
                Toast.makeText(getActivity(), "You have entered debug mode", Toast.LENGTH_LONG).show();

                String message = "";
                // Each trigger flips between subscribing and unsubscribing the test topic,
                // starting with subscribe.
                if (isRegisteredToTest){
                    try {
                        // Any exception from the messaging call is caught and ignored, and the
                        // flag below flips anyway, so it records the intended state rather than a
                        // confirmed one.
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("test");
                    } catch (Exception e) {}
                    isRegisteredToTest = false;
                    message = "unregistered from test channel";
                }else {
                    try {
                        FirebaseMessaging.getInstance().subscribeToTopic("test");
                    }catch(Exception e){}
                    isRegisteredToTest = true;
                    message = "registered to test channel";
                }
                // Shown after the debug-mode toast, so two long toasts queue one after the other.
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }else {
            mCurrentTime = System.currentTimeMillis();
            mCurrentCount = 1;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the URI passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }

    public interface OnFragmentIconClickedListener{
        /**
         * Called after five icon taps within 2 seconds, and only if a listener was registered
         * through registerIconClickedListener.
         */
        void onIconClicked5Times();
    }
}
