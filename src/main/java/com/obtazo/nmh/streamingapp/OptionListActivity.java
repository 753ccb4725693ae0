/*
 * Shows a single-choice list for one rendering setting, chosen by the integer "option" extra, and
 * writes the tapped choice into the shared RenderSettings singleton. onCreate reads the category
 * from the launching intent or from saved state, sets the toolbar title, fills mOptions with
 * value/label pairs and binds them through OptionsAdapter. The adapter stores each option's value
 * as the tag of its title view. The click handler reads that tag back, converts it into the
 * matching setting, and refreshes the list so getView moves the check mark to the row that now
 * matches the stored setting.
 */
package com.obtazo.nmh.streamingapp;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.widget.UpgradeDialog;

import java.util.ArrayList;
import java.util.List;

public class OptionListActivity extends AppCompatActivity {

    /**
     * Kept as a field so the click handler can call notifyDataSetChanged after a setting changes.
     */
    private OptionsAdapter mListAdapter;
    /**
     * Value/label pairs in display order; the adapter and getView index it by list position.
     */
    private List<OptionNode> mOptions;
    /**
     * Values 0, 1, 3 and 4 each fill the list and have a click case; any other value leaves the
     * list empty.
     */
    private int mCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        setContentView(R.layout.activity_option_list);

        mOptions = new ArrayList<>();
        mCategory = 0;
        // Intent extras take priority, and saved state is used only when the activity was started
        // without extras. If neither exists the category stays 0, and getInt also yields 0 when
        // the key is absent.
        Bundle b = getIntent().getExtras();
        if (b == null)
            b = savedInstanceState;
        if (b != null) {
            mCategory = b.getInt("option");
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            // Any exception here, including a null action bar, is swallowed, so the back
            // navigation below is still set up.
            try {
                setSupportActionBar(mToolbar);
                if (mCategory == 0) {
                    getSupportActionBar().setTitle(R.string.transcoding);
                } else if (mCategory == 1) {
                    getSupportActionBar().setTitle(R.string.Quality);
                } else if (mCategory == 2) {
                    getSupportActionBar().setTitle(R.string.photo_duration);
                } else if (mCategory == 3) {
                    getSupportActionBar().setTitle(R.string.photo_resolution);
                } else if (mCategory == 4) {
                    getSupportActionBar().setTitle(R.string.player);
                }
            } catch (Exception ignored) {

            }
            mToolbar.setNavigationIcon(R.drawable.nav_back);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        //fill array mOptions
        switch (mCategory) {
            // Each node pairs the setting's Value, later used as the row tag and for the selection
            // check, with its toString label.
            case 0:
                mOptions.add(new OptionNode(RenderSettings.Transcoding.Auto.Value, RenderSettings.Transcoding.Auto.toString()));
                mOptions.add(new OptionNode(RenderSettings.Transcoding.On.Value, RenderSettings.Transcoding.On.toString()));
                mOptions.add(new OptionNode(RenderSettings.Transcoding.Off.Value, RenderSettings.Transcoding.Off.toString()));
                break;
            case 1:
                mOptions.add(new OptionNode(RenderSettings.Quality.Low.Value, RenderSettings.Quality.Low.toString()));
                mOptions.add(new OptionNode(RenderSettings.Quality.Middle.Value, RenderSettings.Quality.Middle.toString()));
                mOptions.add(new OptionNode(RenderSettings.Quality.High.Value, RenderSettings.Quality.High.toString()));
                break;
            case 3:
                mOptions.add(new OptionNode(RenderSettings.Resolution.Original.Value, RenderSettings.Resolution.Original.toString()));
                mOptions.add(new OptionNode(RenderSettings.Resolution.FourK.Value, RenderSettings.Resolution.FourK.toString()));
                mOptions.add(new OptionNode(RenderSettings.Resolution.FullHD.Value, RenderSettings.Resolution.FullHD.toString()));
                mOptions.add(new OptionNode(RenderSettings.Resolution.HD.Value, RenderSettings.Resolution.HD.toString()));
                break;
            case 4:
                mOptions.add(new OptionNode(RenderSettings.PlayerType.NativePlayer.Value, RenderSettings.PlayerType.NativePlayer.toString()));
                mOptions.add(new OptionNode(RenderSettings.PlayerType.AdvancePlayer.Value, RenderSettings.PlayerType.AdvancePlayer.toString()));
                break;
        }

        //set adapter for listview
        mListAdapter = new OptionsAdapter();
        ListView listViewOptions = (ListView) findViewById(R.id.optionlist);
        listViewOptions.setAdapter(mListAdapter);

        listViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View listItem, int position, long id) {

                // The title view's tag was set in getView to the option's int value, so the
                // (Integer) casts below rely on that.
                TextView title = (TextView) listItem.findViewById(R.id.title);
                if (title == null)
                    return;

                switch (mCategory) {
                    case 0:
                        RenderSettings.getInstance().setTranscoding(RenderSettings.Transcoding.fromInt((Integer) title.getTag()));
                        break;
                    case 1:
                        RenderSettings.getInstance().setQuality(RenderSettings.Quality.fromInt((Integer) title.getTag()));
                        break;
                    case 3:
                        RenderSettings.getInstance().setResolution(RenderSettings.Resolution.fromInt((Integer) title.getTag()));
                        break;
                    case 4:
                        RenderSettings.PlayerType type = RenderSettings.PlayerType.fromInt((Integer) title.getTag());
                        // The advanced player needs all features unlocked. Otherwise an upgrade
                        // dialog opens, and the return skips both the setting change and the
                        // refresh, so the previous choice stays marked.
                        if (type == RenderSettings.PlayerType.AdvancePlayer && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()) {
                            // Show upgrade
                            UpgradeDialog.showDefault(OptionListActivity.this, null, getString(R.string.join_vip_unlock));
                            return;
                        }
                        RenderSettings.getInstance().setPlayerType(type);
                        break;
                }
                // Redraws visible rows so getView recomputes which one shows the check mark.
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads, so a recreated activity shows the same category.
        outState.putInt("option", mCategory);
    }

    //Listview Adapter
    public class OptionsAdapter extends BaseAdapter {

        /**
         * Caches the row's two child views in the row's tag, so findViewById runs only when a row
         * is first inflated.
         */
        public class ViewHolder {
            public ImageView mImageView;
            public TextView mTextView;
        }

        @Override
        public int getCount() {
            // Guards against a null list by reporting zero rows.
            return mOptions != null ? mOptions.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A null convertView means there is no recycled row to reuse, so a new one is
            // inflated. Otherwise the holder stored on the recycled row is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.option_list_item, parent, false);
                holder.mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.mTextView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A row is marked when the stored setting's Value equals the row position, which ties
            // each category's add order to its Values. For example, a stored quality whose Value
            // is 2 marks the third row, whatever option sits there.
            boolean selected = false;
            switch (mCategory) {
                case 0:
                    if (RenderSettings.getInstance().getTranscoding().Value == position)
                        selected = true;
                    break;
                case 1:
                    if (RenderSettings.getInstance().getQuality().Value == position)
                        selected = true;
                    break;
                case 3:
                    if (RenderSettings.getInstance().getResolution().Value == position)
                        selected = true;
                    break;
                case 4:
                    if (RenderSettings.getInstance().getPlayerType().Value == position) {
                        selected = true;
                    }
                    break;
            }

            // Every row gets the same check drawable and only its visibility varies. INVISIBLE
            // keeps the icon's space, so labels stay aligned across rows.
            holder.mImageView.setImageResource(R.drawable.leftdrawer_setting_selected);
            holder.mImageView.setScaleType(ImageView.ScaleType.CENTER);
            holder.mImageView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            holder.mTextView.setText(mOptions.get(position).text);
            // The click handler reads this tag to learn which value the tapped row represents.
            holder.mTextView.setTag(mOptions.get(position).value);

            return convertView;
        }
    }

    //Listview item struct
    private class OptionNode {
        OptionNode(int val, String str) {
            value = val;
            text = str;
        }

        public int value;
        public String text;
    }
}
