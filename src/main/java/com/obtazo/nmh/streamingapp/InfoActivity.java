/*
 * Info screen that lists five actions (share, feedback, tutorial, FAQ and about), where the row
 * position picks the action on click. setupViews, called from the base onCreate, fills the string
 * list and attaches the adapter. setupToolbar then sets the title once the base class has
 * installed the toolbar. Feedback goes through two dialogs: a question whose yes leads to a
 * review-or-feedback choice and whose no opens the feedback screen directly.
 */
package com.obtazo.nmh.streamingapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nmh.streaminglib.CommonUtils;
import com.pierfrancescosoffritti.youtubeplayer.ui.nero.TutorialActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InfoActivity extends HelperActivity {
    public static final String ID = "Info";
    private ListView infoListView;
    private List<String> infoItemList;

    /**
     * Store link placed in the shared text.
     */
    private String APP_URL = "http://www.appvendor.example/redir.php?id=12946";

    /**
     * Runs before setupToolbar, so the layout that holds the toolbar is set here.
     */
    @Override
    protected void setupViews() {
        /**set fade in and fade out **/
        overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
        /**set content view**/
        setContentView(R.layout.activity_info);
        /**init data**/
        infoListView = (ListView)findViewById(R.id.info_list);
        // The order of these strings fixes each row's meaning. The click switch in getView maps
        // position 0 to share through position 4 to about, so adding or moving an item means
        // updating that switch too.
        infoItemList = new ArrayList<String>();
        infoItemList.add(getResources().getString(R.string.share_with_friends));
        infoItemList.add(getResources().getString(R.string.Feedback));
        infoItemList.add(getResources().getString(R.string.yt_tutorial));
        infoItemList.add(getResources().getString(R.string.common_faqs));
        infoItemList.add(getResources().getString(R.string.About));
        ListViewAdapter adapter = new ListViewAdapter();
        infoListView.setAdapter(adapter);
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // Relies on super.setupToolbar having installed the toolbar as the support action bar;
        // otherwise getSupportActionBar returns null.
        getSupportActionBar().setTitle(R.string.Info);
    }

    public class ListViewAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // A null list counts as empty, so the list view shows no rows.
            return infoItemList!=null?infoItemList.size():0;
        }

        @Override
        public Object getItem(int position) {
            return infoItemList!=null?infoItemList.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only if it carries a ViewHolder tag. Otherwise a new row is
            // inflated and tagged, which saves a findViewById call on later binds.
            ViewHolder holder = null;
            View view = convertView;
            if(view==null||view.getTag()==null){
                holder = new ViewHolder();
                LayoutInflater inflater= (LayoutInflater)getLayoutInflater();
                view = inflater.inflate(R.layout.info_item,parent,false);
                holder.infoTitle = (TextView)view.findViewById(R.id.info_title);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }
            final String title = infoItemList.get(position);
            holder.infoTitle.setText(title);

            // The listener is replaced on every bind because a recycled row may now stand at a
            // different position; the captured final position decides the action.
            view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    switch(position) {
                        case 0:
                            onShareClicked();
                            break;
                        case 1:
                            onFeedbackClicked();
                            break;
                        case 2:
                            onTutorialClicked();
                            break;
                        case 3:
                            onHelpClicked();
                            break;
                        case 4:
                            onAboutClicked();
                            break;
                        // Positions beyond the five items do nothing.
                        default:
                            break;
                    }
                }

            });


            return view;
        }

        public class ViewHolder{
            public TextView infoTitle;
        }
    };

    /**
     * The shared text has one line each for greeting, details, store link and closing. A chooser
     * titled with the activity title lets the user pick the receiving app.
     */
    public void onShareClicked() {
        String mystring = getResources().getString(R.string.share_content_hi) +"\n"+
                getResources().getString(R.string.share_content_detail) + "\n"+APP_URL+"\n"
                + getResources().getString(R.string.share_content_enjoy);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, mystring);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(sharingIntent, getTitle()));
    }

    public void onHelpClicked () {
        launchIntent(NeroKnowHowPackageName);
    }

    public void onAboutClicked() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    private void onCheckConnectionClicked() {
        startActivity(new Intent(this, CheckConnectionActivity.class));
    }

    private void onTutorialClicked() {
        Intent intent = new Intent(this, TutorialActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("key_linker", CommonUtils.getYouTubeLinker());
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Yes leads to showUserLikeDialog and No goes straight to the feedback screen; each button
     * starts its next step before dismissing the dialog.
     */
    private void showFeedbackDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage(getResources().getString(R.string.message_ask_user));
        alertDialog.setTitle(getResources().getString(R.string.app_name));

        alertDialog.setPositiveButton(getResources().getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showUserLikeDialog();
                        dialog.dismiss();
                    }
                });

        alertDialog.setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showFeedbackActivity();
                dialog.dismiss();
            }
        });

        alertDialog.create().show();
    }

    /**
     * Second step for users who like the app: the review button opens the store page and the other
     * button opens the feedback screen.
     */
    private void showUserLikeDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage(getResources().getString(R.string.message_user_like));
        alertDialog.setTitle(getResources().getString(R.string.app_name));

        alertDialog.setPositiveButton(getResources().getString(R.string.button_write_review),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showAppStoreUri();
                        dialog.dismiss();
                    }
                });

        alertDialog.setNegativeButton(getResources().getString(R.string.Feedback), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showFeedbackActivity();
                dialog.dismiss();
            }
        });

        alertDialog.create().show();
    }

    /**
     * Opens the store link in whichever app handles a VIEW of that URI.
     */
    public void showAppStoreUri() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Locale locale = Locale.getDefault();

        intent.setData(Uri.parse("http://www.appvendor.example/redir.php?id=12946"));
        startActivity(intent);
    }

    public void onFeedbackClicked() {
        showFeedbackDialog();
    }
}
