/*
 * Accepts media shared or opened through VIEW, SEND or SEND_MULTIPLE intents and turns each Uri
 * into a MediaNode on an AsyncTask worker thread. Parsed nodes are kept in a total list and split
 * into image/video and audio groups, while Uris that fail to parse are collected for a toast.
 * After parsing, onPostExecute either closes, previews everything, or, when both groups are
 * present, shows a radio choice whose OK button previews the chosen group. toPreview stores the
 * list in SelectionNodeManager, starts MediaPreviewActivity and always finishes this activity.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.DeviceDetector;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.SharedMediaInfoHelper;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.uicommon.activity.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareReceiveActivity extends BaseActivity {

    public TextView mUIDiffGroupTitle;
    public RadioGroup mUISelectGroup;
    public RadioButton mUIImageAndVideoSelection;
    public RadioButton mUIAudioSelection;
    public ProgressBar mUILoading;
    public LinearLayout mUIWrapperGroupSelection;

    /**
     * Every MediaNode built from a shared Uri, whatever its kind; the two lists below hold subsets
     * of it.
     */
    ArrayList<MediaNode> mTotalMediaNodeList = new ArrayList<>();
    ArrayList<MediaNode> mImageAndVideoGroupList = new ArrayList<>();
    ArrayList<MediaNode> mAudioGroupList = new ArrayList<>();

    /**
     * Uris that could not be turned into a MediaItem; if any exist, toPreview shows a toast before
     * closing.
     */
    ArrayList<Uri> mInvalidContentList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceDetector.getInstance().startDetecting(getApplicationContext());

        // Parsing runs in the AsyncTask's doInBackground; onPostExecute then decides on the main
        // thread what to show.
        LoadMediaAdAsyncTask loadMediaAdAsyncTask = new LoadMediaAdAsyncTask(this);
        Intent current = getIntent();
        loadMediaAdAsyncTask.execute(current);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_share_receive);
    }

    @Override
    protected void setupView() {
        mTitle = getString(R.string.app_name);
        super.setupView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.common_white));
        toolbar.setNavigationIcon(R.mipmap.common_nav_back);
        mUIDiffGroupTitle = findViewById(R.id.txtDiffGroupTitle);
        mUISelectGroup = findViewById(R.id.rdgMedia);
        mUILoading = findViewById(R.id.progressBar);
        mUIWrapperGroupSelection = findViewById(R.id.wrapperGroupSelection);
        mUIImageAndVideoSelection = findViewById(R.id.rdbImageVideogroup);
        mUIAudioSelection = findViewById(R.id.rdbAudiogroup);
        String titleWhenSelectionGroup = getString(R.string.shared_received_diff_group_title);
        // The "[APP_NAME]" placeholder in the group-choice title is replaced with the app's name.
        titleWhenSelectionGroup = titleWhenSelectionGroup.replace("[APP_NAME]",getString(R.string.app_name));
        mUIDiffGroupTitle.setText(titleWhenSelectionGroup);
        mUISelectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });


    }

    private void handleSingleContent(Intent intent){
        Uri uri;
        // A VIEW intent carries its Uri as data, while SEND carries it in EXTRA_STREAM.
        if (Intent.ACTION_VIEW.equals(intent.getAction())){
            uri = intent.getData();
        }else {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        if(uri !=null) {
            MediaNode mediaNode = generateMediaNode(uri);
            composePlaylist(mediaNode);
        }
    }

    private void handleSendMultipleContent(Intent intent){
        // SEND_MULTIPLE delivers a list of Uris in EXTRA_STREAM; a null list adds nothing and null
        // entries are skipped.
        ArrayList<Uri> multipleFiles = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if(multipleFiles != null){
            for(Uri item:multipleFiles){
                if(item !=null) {
                    MediaNode mediaNode = generateMediaNode(item);
                    composePlaylist(mediaNode);
                }
            }
        }
    }

    private void composePlaylist(MediaNode mediaNode){
        // Null nodes come from Uris that failed to parse; generateMediaNode has already recorded
        // those in mInvalidContentList.
        if(mediaNode == null){
            return;
        }

        mTotalMediaNodeList.add(mediaNode);

        // A node that is neither image, video nor audio goes only into the total list, so it is
        // previewed only when no group choice is shown.
        if(mediaNode.isImage() || mediaNode.isVideo()){
            mImageAndVideoGroupList.add(mediaNode);
        } else if(mediaNode.isAudio()) {
            mAudioGroupList.add(mediaNode);
        }
    }

    private void toPreview(ArrayList<MediaNode> list) {
        // A null or empty list skips the preview but still reaches the toast check and finish().
        if(list != null && list.size() >0) {
            Intent intent = new Intent(this, MediaPreviewActivity.class);
            intent.putExtra("ItemIndex", 0);
            SelectionNodeManager.getInstance().setPlayList(list);
            int size = list.size();
            // Positions are simply 0 to size-1, so three items give {0, 1, 2}; with ItemIndex 0
            // the preview starts at the first item.
            int[] posList= new int[size];
            int pos =0;
            for(int i=0; i< size; i++){
                posList[i]=pos;
                pos++;
            }
            intent.putExtra("PositionList", posList);
            startActivity(intent);
        }
        if (mInvalidContentList.size()>0){
            String msg = getString(R.string.error_shared_some_files_not_support);
            msg = msg.replace("[APP_NAME]",getString(R.string.app_name));
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private MediaNode generateMediaNode(Uri uri) {
        MediaNode mediaNode = null;
        MediaItem item = SharedMediaInfoHelper.generateMediaItemByUri(this, uri);
        if(item != null) {
            // The path id handed to MediaNode depends on the item type: audio "12", video "11",
            // any other type "10". The last argument marks the node as audio.
            String pathId = "10";
            if(item.type == ItemType.AudioItem){
                pathId = "12";
            } else if(item.type == ItemType.VideoItem){
                pathId = "11";
            }
            mediaNode = new MediaNode(pathId, item, item.type == ItemType.AudioItem);
        } else {
            mInvalidContentList.add(uri);
        }

        return mediaNode;
    }

    public void onCancelClicked(View v) {
        finish();
    }

    public void onOKClicked(View v) {
        ArrayList<MediaNode> groupContent = new ArrayList<>();
        // Collects the group picked with the radio buttons; if neither is checked, the list stays
        // empty and toPreview closes without a preview.
        if(mUIImageAndVideoSelection.isChecked()) {
            groupContent.addAll(mImageAndVideoGroupList);
        } else if(mUIAudioSelection.isChecked()) {
            groupContent.addAll(mAudioGroupList);
        }

        toPreview(groupContent);
    }

    private void showErrorMessage() {
    }

    private boolean checkValidMimetype(String receivedType) {
        return true;
    }

    private static class LoadMediaAdAsyncTask extends AsyncTask<Intent, Integer, Void> {

        /**
         * Held weakly so the background task does not keep a finished activity in memory; each
         * step stops if the reference has been cleared.
         */
        private WeakReference<ShareReceiveActivity> mOwnerWeakReference;

        LoadMediaAdAsyncTask(ShareReceiveActivity activity) {
            mOwnerWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Intent... intents) {
            Intent current = intents.length > 0 ? intents[0] :null;
            ShareReceiveActivity activity = mOwnerWeakReference.get();
            if (current != null && activity != null) {
                String action = current.getAction();
                String type = current.getType();
                if(!activity.checkValidMimetype(type)) {
                    activity.showErrorMessage();
                    return null;
                }

                // Each recognized action also needs a non-null MIME type; any other action, or a
                // null type, leaves every list empty.
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    activity.handleSingleContent(current);
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    activity.handleSendMultipleContent(current);
                } else if (Intent.ACTION_VIEW.equals(action) && type != null) {
                    activity.handleSingleContent(current);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            ShareReceiveActivity activity = mOwnerWeakReference.get();
            if(activity == null) {
                return;
            }
            // Chooses from the parsed counts: none closes, one is previewed alone, and several
            // open the group choice only when both image/video and audio items exist. For example,
            // two photos and one song show the radio choice, while three photos go straight to
            // preview.
            if(activity.mTotalMediaNodeList.size() == 0) {
                activity.toPreview(null);
            }  else if(1 == activity.mTotalMediaNodeList.size()) {
                activity.toPreview(new ArrayList<MediaNode>(Arrays.asList(activity.mTotalMediaNodeList.get(0))));
            } else {
                int imageVideoSize = activity.mImageAndVideoGroupList.size();
                int audioSize = activity.mAudioGroupList.size();

                boolean hasImageVideoList = imageVideoSize>0;
                boolean hasAudioList = audioSize >0;
                if(hasAudioList && hasImageVideoList) {
                    activity.mUILoading.setVisibility(View.GONE);
                    activity.mUIWrapperGroupSelection.setVisibility(View.VISIBLE);
                } else {
                    activity.toPreview(activity.mTotalMediaNodeList);
                }
            }
        }
    }
}
