/*
 * Second feedback step, shown after the user says they like the app. It reuses the ask layout,
 * replaces its title text, and lists two rows through the same adapter pattern. Row 0 opens a
 * review web page with ACTION_VIEW, and row 1 calls Utility.showFeedbackActivity.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.nmh.streamingapp.Utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeedbackUserLikeActivity extends AppCompatActivity {
    /**
     * Same adapter as in the ask screen. It reads the outer infoItemList and sends row 0 and row 1
     * to this activity's handlers.
     */
    public class ListViewAdapter extends BaseAdapter {
        public class ViewHolder {
            public TextView infoTitle;

        }

        @Override
        public int getCount() {
            // Returns 0 until onCreate has created the list.
            int count = 0;
            if (infoItemList != null) {
                count = infoItemList.size();
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            Object object = null;
            if (infoItemList != null) {
                object = infoItemList.get(position);
            }

            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup viewGroup) {
            ViewHolder infoItemViewHolder = null;
            // A recycled view that carries a ViewHolder tag is reused without inflating the layout
            // again.
            if (view != null && view.getTag() != null) {
                infoItemViewHolder = (ViewHolder) view.getTag();
            } else {
                infoItemViewHolder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.info_item, viewGroup, false);
                infoItemViewHolder.infoTitle = (TextView) view.findViewById(R.id.info_title);
                view.setTag(infoItemViewHolder);
            }

            String infoItem = infoItemList.get(pos);
            infoItemViewHolder.infoTitle.setText(infoItem);

            // Register an onClickListener for the item
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Position 0 is the review row and position 1 is the feedback row, following
                    // the add order in onCreate.
                    switch(pos) {
                        case 0:
                            onButtonYesClicked();
                            break;
                        case 1:
                            onButtonNoClicked();
                            break;
                    }
                }
            });

            return view;
        }
    }

    public static final String ID = "FeedbackUserLikeActivity";

    private List<String> infoItemList;
    private ListView infoListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        // This screen uses the same layout as the ask screen, so txtTitle is set below to change
        // the question text.
        this.setContentView(R.layout.activity_feedback_ask);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // Exceptions from setting up the action bar are caught and ignored, and the screen goes on
        // loading.
        try {
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);

            }

            this.getSupportActionBar().setTitle(this.getResources().getString(R.string.Feedback));

        } catch (Exception e) {

        }
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.message_user_like);

        toolbar.setNavigationIcon(R.drawable.nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        infoListView = (ListView) this.findViewById(R.id.info_list);
        // Must be filled before setAdapter is called, since the adapter reads it for the count and
        // the row text.
        infoItemList = new ArrayList();

        // The order of these adds fixes which handler each row triggers: review first, then
        // feedback.
        infoItemList.add(this.getResources().getString(R.string.button_write_review));
        infoItemList.add(this.getResources().getString(R.string.Feedback));

        infoListView.setAdapter(new ListViewAdapter());
    }
    //button no event
    public void onButtonNoClicked(){
        // Sends the user to the general feedback screen, the same path as the no answer in the ask
        // screen.
        Utility.showFeedbackActivity(this);
    }

    //button yes event
    public void onButtonYesClicked() {
        // ACTION_VIEW with an http URI lets the system choose an app that can show web pages,
        // usually a browser.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Locale.getDefault();
        String str = "http://www.vendor.example/redir.php?id=12946";
        Uri uri = Uri.parse(str);
        intent.setData(uri);
        startActivity(intent);
    }
}
