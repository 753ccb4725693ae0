/*
 * Scans the local network for SSDP/UPnP devices, shows the phone's IPv4 address in a list header
 * and lists the devices found, grouped into sections. setupViews builds the header, footer and
 * sectioned adapter. setupData registers this activity with SSDPDeviceManagerHelper, starts an
 * SSDP controller and runs a ten-second search window. Each deviceListChanged callback copies the
 * reported list on the UI thread, and doFilter rebuilds the sections from it. Timer ticks go
 * through RefreshHandler, which advances the progress bar by whole elapsed seconds. When the
 * window ends it re-enables refresh and shows a placeholder row if nothing was found; a refresh
 * tap or an address change on resume restarts discovery after a two-second pause.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jerabi.ssdp.SSDPControler;
import com.obtazo.commonandroid.SharedData;
import com.obtazo.commonandroid.SystemUtil;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;
import com.obtazo.nmh.streamingapp.common.ISSDPDeviceListener;
import com.obtazo.nmh.streamingapp.common.ListWithSectionAdapter;
import com.obtazo.nmh.streamingapp.common.SSDPDeviceManagerHelper;
import com.obtazo.nmh.streamingapp.common.SSDPDeviceNode;
import com.obtazo.nmh.streamingapp.common.SSDPMessageHandler;
import com.obtazo.nmh.streamingapp.common.SystemUtils;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpControlPoint;
import com.obtazo.uicommon.activity.WebActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import pub.devrel.easypermissions.EasyPermissions;

/*
*   This Activity try to check device and compatible address,(Wifi AddressList)
 */
public class CheckConnectionActivity extends HelperActivity implements ISSDPDeviceListener, EasyPermissions.PermissionCallbacks {

    private TextView wifiTextView;
    private ListView listView;
    private ImageView refreshImageView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressBar progressBar;
    private long beginTime;
    private Timer timer;
    /**
     * Message code that the timer task posts and RefreshHandler checks before updating the
     * progress bar.
     */
    private static final int ProgressBarShouldUpdate = 61681;
    /**
     * Length of one search window in seconds; it is also the progress bar maximum, so progress
     * equals whole seconds elapsed.
     */
    private static final int s_search_total_time = 10;
    /**
     * Timer delay and period in milliseconds, so the handler samples elapsed time about ten times
     * for each one-second step of the bar.
     */
    private static final int s_search_time_step = 100;

    /**
     * Latest device snapshot, which doFilter reads. The writes shown all come from click handlers,
     * onResume, the main-thread handler or runOnUiThread, so they stay on the UI thread.
     */
    private List<SSDPDeviceNode> deviceList = new ArrayList<SSDPDeviceNode>();
    private ListWithSectionAdapter listWithSectionAdapter;
    private SSDPControler controler = null;
    private static Logger Log4j = Logger.getLogger(CheckConnectionActivity.class);
    private static int RC_PERMISSION_LOCATION = 10000;
    private static int RC_BACK_FROM_SETTING = 10001;

    /**
     * Render and Chromecast nodes from the last doFilter pass; the item click uses it to set
     * KEY_ISSHOW_SAMPLE.
     */
    List<SSDPDeviceNode> playto = new ArrayList<SSDPDeviceNode>();

    @Override
    protected void setupToolbar() {
        // mActionBarToolbar is only used after super has run. setupData relies on refreshImageView
        // being assigned here first.
        super.setupToolbar();
        getSupportActionBar().setTitle(R.string.check_connection_title);
        refreshImageView = (ImageView) mActionBarToolbar.findViewById(R.id.refresh_wifi);
        refreshImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();

                printNetworkInterfaces();

                // Refresh stays dimmed and disabled until RefreshHandler ends the new ten-second
                // window.
                refreshImageView.setEnabled(false);
                refreshImageView.setAlpha(0.2f);
                progressBar.setVisibility(View.VISIBLE);
                startProgress();
                wifiChanged();
                // Sections are emptied at once so stale devices vanish while discovery is
                // restarting.
                listWithSectionAdapter.clearSection();
                listWithSectionAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only one search timer runs: any earlier timer is cancelled before beginTime is reset. The
     * Timer(true) thread is a daemon, and its ticks reach the UI only through handler.
     */
    private void startProgress() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = ProgressBarShouldUpdate;
                handler.sendMessage(m);
            }
        };

        if (timer != null) {
            timer.cancel();
        }

        beginTime = System.currentTimeMillis();
        timer = new Timer(true);
        timer.schedule(timerTask, s_search_time_step, s_search_time_step);
    }

    /**
     * Created during instance initialisation on the main thread, so it handles messages on the
     * main Looper, where touching views is allowed.
     */
    RefreshHandler handler = new RefreshHandler(this);

    @Override
    protected void setupData() {
        super.setupData();
        // The listener is added before start so the scan's updates reach deviceListChanged.
        SSDPDeviceManagerHelper.getInst().addDeviceListner(this);
        SSDPDeviceManagerHelper.getInst().start();
        // A failure to start the SSDP client is only printed; the progress window still runs.
        try {
            startSSDPClient();
        } catch (Exception e) {
            e.printStackTrace();
        }

        startProgress();

        refreshImageView.setEnabled(false);
        refreshImageView.setAlpha(0.2f);
    }

    @Override
    protected void setupViews() {
        // The header and footer are added before setAdapter, as older Android list views require.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        requestPermissions();

        printNetworkInterfaces();

        setContentView(R.layout.activity_check_connection);

        listView = (ListView) findViewById(R.id.listview_ssdp_devices);

        LayoutInflater headInflate = getLayoutInflater();
        View head = headInflate.inflate(R.layout.checkconnection_listview_header, null);
        if (head != null) {

            wifiTextView = (TextView) head.findViewById(R.id.textview_wifi_name);
            listView.addHeaderView(head);

            progressBar = (ProgressBar) head.findViewById(R.id.progressBar);
            // With a max of 10, progress 4 means four seconds of the search have passed.
            progressBar.setMax(s_search_total_time);
            RelativeLayout layout = (RelativeLayout) head.findViewById(R.id.rl_settings);

            if (layout != null) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                });
            }
        }

        //Add footer view
        View footer = headInflate.inflate(R.layout.checkconnection_listview_footer, null);
        if (footer != null) {
            listView.addFooterView(footer);
            RelativeLayout containerView1 = (RelativeLayout) footer.findViewById(R.id.rl_knowhow);
            containerView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchIntent("com.obtazo.ngst.android");
                }
            });

            RelativeLayout containerView2 = (RelativeLayout) footer.findViewById(R.id.rl_sendreport);
            containerView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Report
                    showFeedbackActivity();
                }
            });

            RelativeLayout neroStickContainerView = (RelativeLayout) footer.findViewById(R.id.rl_nerostreamstick);
            neroStickContainerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFirebaseAnalytics.logEvent("NetWork_Stick", null);
                    Intent intent = new Intent(CheckConnectionActivity.this, WebActivity.class);
                    // The page URL is built from the app name with its spaces removed.
                    intent.putExtra("KEY_NOTIFICATION_URL", SharedData.getNeroStreamStickUrl(getString(R.string.app_name).replace(" ", "")));
                    intent.putExtra("source", "NeroStreamingPlayer");
                    intent.putExtra("target", "NSS");
                    startActivity(intent);
                }
            });
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // Position 0 is the header, so list position n maps to adapter item n-1; for
                    // example, the first device row at position 1 reads item 0. The footer sits at
                    // getCount()+1 and fails this range check.
                    if (position > 0 && position <= listWithSectionAdapter.getCount()) {
                        SSDPDeviceNode node = (SSDPDeviceNode) listWithSectionAdapter.getItem(position - 1);  //这里有header，减1。// headerview 或 footerview，  based-0
                        // Rows with a null identifier are opened; the no-device placeholder is
                        // skipped.
                        if (node != null && (node.identifier == null ||
                                node.identifier != null && !node.identifier.equalsIgnoreCase("identifier_no_device"))) {
                            Intent intent = new Intent(CheckConnectionActivity.this, SSDPDeviceDetailsActivity.class);
                            node.savetoBundle(intent);
                            // KEY_ISSHOW_SAMPLE is true only for nodes in the current
                            // render/Chromecast group, matched with contains.
                            intent.putExtra("KEY_ISSHOW_SAMPLE", playto.contains(node));
                            CheckConnectionActivity.this.startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    Log4j.error(e.getMessage());
                }
            }
        });

        //Add the content view
        listWithSectionAdapter = new ListWithSectionAdapter(CheckConnectionActivity.this, true, R.layout.list_header_large);
        listView.setAdapter(listWithSectionAdapter);

        // Writes the current address into the header, so the first onResume compares against it.
        checkWifiInfo();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "CheckNetworkView", null);
    }

    private void printNetworkInterfaces() {

        // Interface enumeration runs on a new thread so it does not block the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemUtils.printAllNetworksForIPV4();
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestPermissions() {
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Stops any existing controller, printing and ignoring errors from the stop, before replacing
     * it. The new controller has periodic sending off and passes messages to SSDPMessageHandler.
     */
    private void startSSDPClient() throws Exception {
        if (controler != null) {
            try {
                controler.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        controler = new SSDPControler();

        controler.setPeriodicSenderEnabled(false);

        controler.addMessageHandler(new SSDPMessageHandler());
        controler.start();
    }

    private void stopSSDPClient() throws Exception {
        // Callers wrap this in try/catch and only print what it throws.
        controler.stop();
    }

    private void updateWifiText() {
        checkWifiInfo();
    }

    private boolean checkWifiInfo() {
        if (wifiTextView == null) return false;
        String wifiText = wifiTextView.getText().toString();
        String ipText = SystemUtil.getLocalIpv4Address(this);

        if (ipText == null) {
            wifiTextView.setText(getString(R.string.device_check_no_wifi));
        } else {
            wifiTextView.setText(ipText);
        }

        return !wifiText.equalsIgnoreCase(ipText);
    }

    /**
     * Same comparison as checkWifiInfo but leaves the header unchanged; it also reports a change
     * whenever no address is available.
     */
    private boolean isWifiChanged() {
        if (wifiTextView == null) return false;
        String wifiText = wifiTextView.getText().toString();
        String ipText = SystemUtil.getLocalIpv4Address(this);

        return !wifiText.equalsIgnoreCase(ipText);
    }

    private void wifiChanged() {

        // The list is emptied and redrawn first so no device from the old network stays visible
        // during the restart.
        deviceList.clear();
        doFilter();

        SSDPDeviceManagerHelper.getInst().exit();

        try {
            stopSSDPClient();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Discovery resumes two seconds later on a separate Timer thread. Until then deviceList
        // stays empty and the manager stays exited.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                SSDPDeviceManagerHelper.getInst().start();
                try {
                    startSSDPClient();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    @Override
    public void deviceListChanged(final List<SSDPDeviceNode> list) {
        // Media servers, renderers and third-party servers go to UpnpControlPoint only while the
        // header address still matches the current one. A render-found event is logged for every
        // renderer in every callback, so one device can be logged more than once.
        for (SSDPDeviceNode node : list) {
            if (node.isMediaHome() || node.isMediaRender() || node.isThirdPartyMediaServer()) {
                if (!isWifiChanged()) {
                    // 只有在wifi没有改变的时候才处理
                    UpnpControlPoint.getInstance().onDeviceAdded(node.device);
                }
            }
            if (node.isMediaRender()) {
                SPUtility.logEvent4RenderFound();
            }
        }

        // The copy into deviceList happens on the UI thread. updateWifiText runs first, so later
        // isWifiChanged checks compare against the refreshed header.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateWifiText();

                deviceList.clear();
                deviceList.addAll(list);
                doFilter();
            }
        });
    }

    /**
     * Sorts deviceList into four groups and rebuilds the sections in this order: play-to, media
     * servers, UPnP, unknown. Empty groups get no section. A node is tested as a media server
     * before a renderer, so a node that is both goes under media servers. playto is cleared and
     * refilled on each call.
     */
    private void doFilter() {
        List<SSDPDeviceNode> mediaHome = new ArrayList<SSDPDeviceNode>();// MediaServer list
        List<SSDPDeviceNode> upnp = new ArrayList<SSDPDeviceNode>();// upnp
        List<SSDPDeviceNode> unkownDevices = new ArrayList<SSDPDeviceNode>();

        playto.clear();

        for (SSDPDeviceNode node : deviceList) {
            if (node.isMediaHome() || node.isThirdPartyMediaServer()) {
                mediaHome.add(node);

            } else if (node.isMediaRender() || node.isChromecast()) {
                playto.add(node);
            } else {
                // A node with a device description and no error counts as generic UPnP; any other
                // node goes under unknown.
                if (node.device != null && node.errorDescription == null) { //不是Media，不是Render
                    upnp.add(node);
                } else {
                    unkownDevices.add(node);
                }
            }
        }

        listWithSectionAdapter.clearSection();
        if (playto.size() > 0) {
            ListViewAdapter adapter = new ListViewAdapter();
            adapter.setContent(playto);
            listWithSectionAdapter.addSection(getString(R.string.check_details_playto), adapter);
        }

        if (mediaHome.size() > 0) {
            ListViewAdapter adapter = new ListViewAdapter();
            adapter.setContent(mediaHome);
            listWithSectionAdapter.addSection(getString(R.string.media_server), adapter);
        }

        if (upnp.size() > 0) {
            ListViewAdapter adapter = new ListViewAdapter();
            adapter.setContent(upnp);
            listWithSectionAdapter.addSection(getString(R.string.check_details_upnp), adapter);
        }

        if (unkownDevices.size() > 0) {
            ListViewAdapter adapter = new ListViewAdapter();
            adapter.setContent(unkownDevices);
            listWithSectionAdapter.addSection(getString(R.string.check_details_unknown), adapter);
        }

        listWithSectionAdapter.notifyDataSetChanged();
    }

    /**
     * Runs when the search window ends. If nothing was found, it replaces all sections with one
     * untitled section holding a placeholder node. That node's identifier makes getView use the
     * no-device layout and makes item clicks ignore it.
     */
    private void checkNoDevieces() {
        updateWifiText();
        if (deviceList.size() == 0) {

            ListViewAdapter adapter = new ListViewAdapter();
            List<SSDPDeviceNode> nodeList = new ArrayList<SSDPDeviceNode>();
            SSDPDeviceNode node = new SSDPDeviceNode();
            node.errorDescription = getString(R.string.check_details_no_devices);
            node.identifier = "identifier_no_device";
            nodeList.add(node);
            adapter.setContent(nodeList);
            listWithSectionAdapter.clearSection();
            listWithSectionAdapter.addSection("", adapter);
            listWithSectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no address, checkWifiInfo returns true, so every resume without Wi-Fi broadcasts
        // and restarts discovery.
        if (checkWifiInfo()) {
            // Restart the SSDP Client
            sendBroadcast(new Intent(SPUtility.s_wifi_changed_filter_identier));
            wifiChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the client stops, so no callback reaches the activity
        // while it is being destroyed.
        SSDPDeviceManagerHelper.getInst().removeDeviceListener(this);
        try {
            stopSSDPClient();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public class ListViewAdapter extends BaseAdapter {

        private List<SSDPDeviceNode> contents = new ArrayList<SSDPDeviceNode>();

        /**
         * Copies into its own list, so later clearing of the caller's list does not change the
         * rows; null gives an empty adapter.
         */
        public void setContent(List<SSDPDeviceNode> contents) {
            this.contents.clear();
            if (contents != null) {
                this.contents.addAll(contents);
            }
        }

        @Override
        public int getCount() {
            return contents.size();
        }

        @Override
        public Object getItem(int position) {
            return contents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id; no stable per-device id is used.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {

            ViewHolder holder;
            // A view is reused only if its tag still holds a ViewHolder. Placeholder views and
            // rows that loaded a remote icon have no such tag, so a fresh row is inflated for
            // them.
            if (convertView != null && convertView.getTag() != null) {

                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.layout_connect_devices_item, arg2, false);

                holder.name = (TextView) convertView.findViewById(R.id.textview_ssdp_device_title);
                holder.ip = (TextView) convertView.findViewById(R.id.textview_ssdp_device_ip);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_ssdp_icon);
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                convertView.setTag(holder);
            }

            SSDPDeviceNode node = contents.get(position);
            // The placeholder gets its own freshly inflated view with the message text, and the
            // holder is not used.
            if (node.identifier != null && node.identifier.equalsIgnoreCase("identifier_no_device")) {
                View noDevieList = getLayoutInflater().inflate(R.layout.layout_connect_no_devices_item, arg2, false);
                TextView textView = (TextView) noDevieList.findViewById(R.id.textview_ssdp_device_title);
                textView.setText(node.errorDescription);
                return noDevieList;
            } else if (node.device != null) {

                String name = node.getDisplayName();
                if (name != null) {holder.name.setText(name);}

                int iconResourceId = node.deviceIcon();
                String iconUrl = node.getIconUrl();
                // The image view is tagged with the icon URL; the tag is null when the node has no
                // URL.
                holder.imageView.setTag(iconUrl);

                if (iconUrl != null) {
                    // Clearing the tag keeps a row that loads a remote icon from being recycled by
                    // a later getView call.
                    convertView.setTag(null);
                    // Display options are built from the node's local icon resource, and
                    // ImageLoader loads the URL into the image view.
                    DisplayImageOptions DefaultImgOption = SPUtility.buildOPtionsWithResourceId(iconResourceId);
                    ImageLoader.getInstance().displayImage(iconUrl, holder.imageView, DefaultImgOption);

                } else {
                    holder.imageView.setImageDrawable(getResources().getDrawable(iconResourceId));
                }
            } else {
                // Nodes with no device description show a fixed "not identified" label with the
                // node's own icon.
                holder.name.setText(getResources().getString(R.string.check_details_not_identified));
                holder.imageView.setImageDrawable(getResources().getDrawable(node.deviceIcon()));
            }

            // Nodes that are not alive are drawn light gray and their views disabled; alive nodes
            // use the normal title colour.
            if (node.alive) {
                holder.name.setTextColor(getResources().getColor(R.color.text_color_title_listview));
                holder.ip.setTextColor(getResources().getColor(R.color.text_color_title_listview));
            } else {
                holder.name.setTextColor(Color.LTGRAY);
                holder.ip.setTextColor(Color.LTGRAY);
            }

            // The address line is set for every non-placeholder row, including unidentified ones.
            holder.ip.setText(node.remoteAddress);

            holder.name.setEnabled(node.alive);
            holder.ip.setEnabled(node.alive);
            holder.imageView.setEnabled(node.alive);

            return convertView;
        }
    }

    private class ViewHolder {
        public TextView name;
        public TextView ip;
        public ImageView imageView;
    }

    // Drives the search progress bar from timer ticks on the UI thread
    private static class RefreshHandler extends Handler {

        /**
         * A weak reference lets the destroyed activity be collected while timer messages are still
         * queued; handleMessage drops messages once it is gone.
         */
        private WeakReference<CheckConnectionActivity> weakReference; //使用弱引用，可以保证页面回收而不影响内存

        public RefreshHandler(CheckConnectionActivity mainActivity) {
            weakReference = new WeakReference<CheckConnectionActivity>(mainActivity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            CheckConnectionActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            if (msg.what == ProgressBarShouldUpdate) {

                long current = System.currentTimeMillis();
                // Integer division truncates: 2,950 ms after beginTime gives 2, so the bar moves
                // only on whole seconds.
                int second = (int) ((current - activity.beginTime) / 1000);
                activity.progressBar.setProgress(second);

                // At 10 or more seconds the timer is cancelled, the bar is reset and hidden,
                // refresh is re-enabled and checkNoDevieces adds the placeholder if deviceList is
                // empty.
                if (second >= s_search_total_time) {
                    activity.timer.cancel();
                    activity.progressBar.setProgress(0);
                    activity.progressBar.setVisibility(View.INVISIBLE);

                    activity.refreshImageView.setEnabled(true);
                    activity.refreshImageView.setAlpha(1f);
                    activity.checkNoDevieces();
                }
            }
            super.handleMessage(msg);
        }
    }
}
