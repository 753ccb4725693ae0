/*
 * Shows the user's support tickets in a paged list with pull-to-refresh, and lets the user open a
 * ticket or create a new one. A refresh waits one second, clears the adapter and calls
 * loadTickets. loadTickets builds query parameters from the stored pagination link plus the cached
 * email, fetches tickets off the main thread and appends only those of one group id. The scroll
 * listener asks for more pages while mInProgress is false and the stored link still yields
 * parameters, adding a loading footer row first. onSubscribe and onFinally bracket each request:
 * they set and clear the busy flag, clear the link, remove the footer and stop the spinner.
 */
package com.obtazo.uicommon.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.commonandroid.Freshdesk.CachedData;
import com.obtazo.commonandroid.Freshdesk.FreshdeskHelper;
import com.obtazo.commonandroid.Freshdesk.TicketEntity;
import com.obtazo.commonandroid.Freshdesk.TicketMethods;
import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.Utility;
import com.obtazo.uicommon.activity.BaseActivity;
import com.obtazo.uicommon.adapter.PaginationScrollListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Response;

public class FeedbackActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Extra keys read in onCreate; FeedbackManager.showFeedbackActivity writes both when it starts
     * this screen.
     */
    public static final String EXTRA_INITIAL_ATTACHMENTS = "initialAttachments";
    public static final String EXTRA_INITIAL_TAGS = "initialTags";

    private SwipeRefreshLayout mUIRefresh;
    private LinearLayout mUIHeader;
    private RecyclerView mUITicketListView;

    private TicketsAdapter mTicketAdapter;
    /**
     * True from the subscription of a ticket request until its doFinally; the scroll listener
     * reads it as isLoading, so no second page request starts while one runs.
     */
    private AtomicBoolean mInProgress = new AtomicBoolean();

    private CompositeDisposable mCompositeDisposable;
    private CachedData mCachedData;
    private List<Uri> mInitialAttachments;
    private List<String> mInitialTags;
    /**
     * Value of the link response header from the last ticket page, or null before the first reply
     * and while a request runs; loadTickets turns it into the next page's query map.
     */
    private String mNextLinkSource = null;

    /**
     * Treats the list as finished when the helper derives no query parameters from the stored link
     * header, which makes the scroll listener stop paging.
     */
    private boolean isPageReachToEnd() {
        return FreshdeskHelper.getInstance().getNextLinkQueryMap(mNextLinkSource).size() == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title, disposable container and extras are set before super.onCreate, so anything the
        // base class runs during creation already finds them.
        setupTitle(getString(R.string.common_feedback));
        mCompositeDisposable = new CompositeDisposable();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Attachments come back as a Parcelable array and each element is cast back to Uri; a
            // missing array leaves mInitialAttachments null, and null attachments are then passed
            // on to ticket creation.
            Parcelable[] attachments = extras.getParcelableArray(EXTRA_INITIAL_ATTACHMENTS);
            if (attachments != null) {
                mInitialAttachments = new ArrayList<>();
                for(Parcelable parcelable : attachments) {
                    mInitialAttachments.add((Uri) parcelable);
                }
            }
            mInitialTags = extras.getStringArrayList(EXTRA_INITIAL_TAGS);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels any ticket request still running, so its callbacks no longer reach the
        // views of this destroyed screen.
        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.dispose();
        }
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    protected void setupView() {
        super.setupView();
        mUIRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresher);
        mUIRefresh.setOnRefreshListener(this);

        mUIHeader = (LinearLayout) findViewById(R.id.wrapperHeader);

        mUITicketListView = (RecyclerView) findViewById(R.id.lstTicket);
        // The adapter starts with an empty list, which it shows as a single no-content row.
        mTicketAdapter = new TicketsAdapter(this, new ArrayList<TicketEntity>());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mUITicketListView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mUITicketListView.setAdapter(mTicketAdapter);
        mUITicketListView.setItemAnimator(new DefaultItemAnimator());
        // When the listener decides to load more, a loading row is appended before the request;
        // onFinally removes it again.
        mUITicketListView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                mTicketAdapter.addLoadingFooter();
                loadTickets();
            }

            @Override
            public boolean isLastPage() {
                return isPageReachToEnd();
            }

            @Override
            public boolean isLoading() {
                return mInProgress.get();
            }

            @Override
            public int getTotalPageCount() {
                return 0;
            }
        });

        // Posted so the spinner and the first load start only after the view is attached;
        // onRefresh then delays the actual load by a further second.
        mUIRefresh.post(new Runnable() {
            @Override
            public void run() {
                mUIRefresh.setRefreshing(true);
                onRefresh();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Opens ticket creation with the tags and attachments this screen received; the outcome
        // comes back through onActivityResult under REQUEST_CODE_CREATETICKET.
        if (id == R.id.action_create_feedback) {
            FeedbackManager.getInstance().showTicketCreationActivity(this, null, (ArrayList<String>) mInitialTags,
                    mInitialAttachments == null ? null : mInitialAttachments.toArray(new Uri[0]));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled creation, leaves the list as it
        // is.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case FeedbackManager.REQUEST_CODE_CREATETICKET:
                if (data == null) {
                    return;
                }
                boolean isTicketCreated = data.getBooleanExtra(FeedbackManager.RESULT_KEY_TICKET_CREATED, false);
                // Refreshes only when a ticket was actually created and no refresh is already
                // showing, so two loads are not started together.
                if (isTicketCreated && !mUIRefresh.isRefreshing()) {
                    mUIRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            mUIRefresh.setRefreshing(true);
                            onRefresh();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tickets can only be queried when cached data exists and holds a non-empty email address.
     */
    private boolean checkPreCondation(CachedData cachedData) {
        if (Utility.isNull(cachedData)) {
            return false;
        }

        if (TextUtils.isEmpty(cachedData.getEmailAddress())) {
            return false;
        }
        return true;
    }

    private void loadTickets() {
        // The query map is taken from the previous page's link header before the request starts,
        // because onSubscribe clears mNextLinkSource.
        Map<String, Object> queryMap = FreshdeskHelper.getInstance().getNextLinkQueryMap(mNextLinkSource);
        mCachedData = FreshdeskHelper.getInstance().getCachedData(this);
        boolean passed = checkPreCondation(mCachedData);
        // Without an email the request is skipped, but the spinner and the loading footer are
        // cleared here, as onFinally would have done.
        if (!passed) {
            mUIRefresh.setRefreshing(false);
            mTicketAdapter.removeLoadingFooter();
            return;
        }

        // Parameters already present in the next-page link take precedence; email and the lower
        // date bound are added only when missing, as on the first page.
        if (!queryMap.containsKey("email")) {
            queryMap.put("email", mCachedData.getEmailAddress());
        }
        if (!queryMap.containsKey("updated_since")) {
            queryMap.put("updated_since", "2018-08-17");
        }
        // The request subscribes on the IO scheduler, where the busy flag is also set; the results
        // and the finally action are delivered on the main thread, where the adapter and views are
        // changed.
        TicketMethods.getInstance().getTicketsObservable(queryMap)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe(onSubscribe)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(onFinally)
                .subscribe(new Observer<Response<List<TicketEntity>>>() {
                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        // Registering the disposable lets onDestroy cancel this request.
                        mCompositeDisposable.add(disposable);
                    }

                    @Override
                    public void onNext(Response<List<TicketEntity>> response) {
                        // If no ticket matches, an empty list goes to add, which ignores it.
                        List<TicketEntity> filteredTickets = new ArrayList<>();
                        if (response != null && response.body() != null) {
                            for (TicketEntity ticketEntity : response.body()) {
                                // keep only tickets of this one support group
                                if(ticketEntity.getGroup_id() != 2043001283548L) {
                                    continue;
                                }
                                filteredTickets.add(ticketEntity);
                            }
                        }

                        mTicketAdapter.add(filteredTickets);

                        // The stored link header becomes the source of the next page's query map
                        // and of isPageReachToEnd.
                        mNextLinkSource = Objects.requireNonNull(response).headers().get("link");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure only shows a toast; the footer, spinner and busy flag are
                        // still reset by onFinally.
                        Toast.makeText(mContext, getString(R.string.common_feedback_fetch_failed), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Runs when each ticket request subscribes: it marks loading as busy and drops the stored link
     * until the reply brings a new one.
     */
    private Consumer<Disposable> onSubscribe = new Consumer<Disposable>() {
        @Override
        public void accept(Disposable disposable) throws Exception {
            mInProgress.set(true);
            mNextLinkSource = null;
        }
    };

    private Action onFinally = new Action() {
        @Override
        public void run() throws Exception {
            // The header is shown only when at least one real ticket is listed; the loading footer
            // is not counted.
            mTicketAdapter.removeLoadingFooter();

            if (mTicketAdapter.getRealTicketsCount() > 0)
                mUIHeader.setVisibility(View.VISIBLE);
            else
                mUIHeader.setVisibility(View.GONE);

            mUIRefresh.setRefreshing(false);
            mInProgress.set(false);
        }
    };

    @Override
    public void onRefresh() {
        // The handler is created on the main thread, so the delayed reload runs there. After one
        // second the link is dropped so the first page is fetched, the list is emptied and loading
        // restarts.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNextLinkSource = null;
                mTicketAdapter.reset();
                loadTickets();
            }
        }, 1000);
    }

    /**
     * Maps the ticket status to a localized label and falls back to a fixed text for any other
     * value.
     */
    private String getDisplayedStatus(TicketEntity ticket) {
        String status = null;
        switch (ticket.getStatus()) {
            case Open:
                status = getString(R.string.common_status_open);
                break;
            case Closed:
                status = getString(R.string.common_status_closed);
                break;
            case Pending:
                status = getString(R.string.common_status_pending);
                break;
            case Resolved:
                status = getString(R.string.common_status_resolved);
                break;
            default:
                status = "Unknown";
        }
        return status;
    }

    /**
     * Holds real tickets plus at most one placeholder ticket that serves as the loading footer;
     * with an empty list it reports one item, the no-content row.
     */
    class TicketsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_ITEM = 100;
        private final int VIEW_EMPTY = 101;
        private final int VIEW_LOADING = 102;

        private boolean isLoadingAdded = false;

        private List<TicketEntity> tickets;
        private Context context;

        /**
         * Placeholder appended as the loading row. It is found again with indexOf, so
         * TicketEntity's equals decides which element counts as the footer.
         */
        private TicketEntity fakeLoadingTicket = TicketEntity.createEmptyTicket("Fake");

        TicketsAdapter(Context context, List<TicketEntity> tickets) {
            this.context = context;
            this.tickets = tickets;
        }

        void updateDataSource(List<TicketEntity> tickets) {
            this.tickets = tickets;
            notifyDataSetChanged();
        }

        /**
         * Clears the list in place; the adapter keeps the same list object.
         */
        void reset() {
            tickets.clear();
            notifyDataSetChanged();
        }

        void add(List<TicketEntity> sources) {
            if (sources == null || sources.size() == 0) {
                return;
            }
            // An empty list was shown as the single no-content row at position 0, so that row is
            // reported as removed before the new rows are inserted.
            if(tickets.size() == 0) {
                notifyItemRemoved(0);
            }
            this.tickets.addAll(sources);
            // The inserted range starts after the old end: with 3 tickets and 2 new ones, rows 3
            // and 4 are inserted.
            notifyItemRangeInserted(tickets.size() - sources.size(), sources.size());
        }

        void add(TicketEntity source) {
            if(source == null) {
                return;
            }
            if(tickets.size() == 0) {
                notifyItemRemoved(0);
            }
            this.tickets.add(source);
            notifyItemInserted(tickets.size() - 1);
        }

        /**
         * Subtracts the placeholder when it is listed; for example, 5 entries including the footer
         * give 4.
         */
        public int getRealTicketsCount() {
            int count = tickets.size();
            if (tickets.indexOf(fakeLoadingTicket) >= 0) {
                count -= 1;
            }
            return count;
        }

        public void addLoadingFooter() {
            isLoadingAdded = true;
            // Adds the placeholder only if it is not already listed, so repeated calls still leave
            // one footer.
            if (tickets.indexOf(fakeLoadingTicket) < 0) {
                add(fakeLoadingTicket);
            }
        }

        public void removeLoadingFooter() {
            isLoadingAdded = false;

            int position = tickets.indexOf(fakeLoadingTicket);
            if (position >= 0) {
                tickets.remove(position);
                notifyItemRemoved(position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The no-content holder is the default, used for VIEW_EMPTY and any unmatched type.
            viewHolder = new EmptyVH(inflater.inflate(R.layout.item_common_no_content, parent, false));

            switch (viewType) {
                case VIEW_ITEM:
                    viewHolder = new NormalVH(inflater.inflate(R.layout.item_freshdesk_ticket, parent, false));
                    break;
                case VIEW_LOADING:
                    viewHolder = new LoadingVH(inflater.inflate(R.layout.item_common_loading, parent, false));
                    break;
                default:
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Only ticket rows are bound here; loading and empty rows keep their layout as
            // inflated.
            int i = getItemViewType(position);
            if (i == VIEW_ITEM) {
                TicketEntity entity = tickets.get(position);
                final NormalVH vh = (NormalVH) holder;
                vh.txtSubject.setText(entity.getSubject());
                vh.txtStatus.setText(entity.getDisplayedStatus(context));
                vh.imgIcon.setImageResource(entity.getStatusIconResId());
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the row is clicked, and the click reads the
                        // ticket at that index.
                        int current = vh.getAdapterPosition();
                        if (current != RecyclerView.NO_POSITION) {
                            FeedbackManager.getInstance().showFeedbackDetailActivity(mContext, tickets.get(current));
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (tickets.size() > 0) {
                // The last row is the loading footer only while isLoadingAdded is set; for
                // example, 4 entries with a footer give the types item, item, item, loading.
                return position == tickets.size() - 1 && isLoadingAdded ? VIEW_LOADING : VIEW_ITEM;
            }
            return VIEW_EMPTY;
        }

        @Override
        public int getItemCount() {
            // An empty or null list still yields one row, the no-content placeholder.
            return (tickets == null || tickets.size() == 0) ? 1 : tickets.size();
        }

        class EmptyVH extends RecyclerView.ViewHolder {
            EmptyVH(View itemView) {
                super(itemView);
            }
        }

        class LoadingVH extends RecyclerView.ViewHolder {
            LoadingVH(View itemView) {
                super(itemView);
            }
        }

        class NormalVH extends RecyclerView.ViewHolder {
            TextView txtSubject;
            TextView txtStatus;
            ImageView imgIcon;

            NormalVH(View itemView) {
                super(itemView);
                txtSubject = (TextView) itemView.findViewById(R.id.txtSubject);
                txtStatus = (TextView) itemView.findViewById(R.id.txtStatus);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            }
        }
    }
}
