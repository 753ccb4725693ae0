/*
 * Shows one support ticket as a thread of messages and lets the user add a note to it. The ticket
 * arrives as JSON in the launching intent. Each refresh first clears the list. It then reloads the
 * ticket, puts the ticket's own description first and appends its non-private conversations.
 * Sending checks the typed text and posts it as a note; while that request runs, a progress
 * overlay covers the screen and touches are blocked. Every subscription is added to one
 * CompositeDisposable, which is disposed when the activity is destroyed.
 */
package com.obtazo.uicommon.feedback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obtazo.commonandroid.Freshdesk.ConversationEntity;
import com.obtazo.commonandroid.Freshdesk.TicketEntity;
import com.obtazo.commonandroid.Freshdesk.TicketMethods;
import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.Utility;
import com.obtazo.uicommon.activity.BaseActivity;
import com.obtazo.uicommon.validation.CharacterLengthValidation;
import com.obtazo.uicommon.validation.EditTextValidator;
import com.obtazo.uicommon.validation.NullOrEmptyValidation;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Response;

public class TicketDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = TicketDetailActivity.class.getSimpleName();
    /**
     * Intent extra key. Its value must be a TicketEntity serialized by Gson, because onCreate
     * parses it back with Gson.
     */
    public static final String EXTRA_INITIAL_TICKET = "ticket";

    /**
     * Current ticket. It starts as the parsed extra and is replaced by the server copy whenever a
     * refresh returns a non-null ticket.
     */
    private TicketEntity mTicketEntity;
    private CompositeDisposable mCompositeDisposable;

    private SwipeRefreshLayout mUIRefresh;
    private ConversationsAdapter mConversationAdapter;
    private EditText mUINoteBodyEdit;

    /**
     * Result of the latest send. It is cleared when a send starts and set in onNext, so doFinally
     * can tell a successful send from one that returned nothing.
     */
    private ConversationEntity mReturnedConversation;

    private ViewGroup mUIWrapperMain;
    private ViewGroup mUIWrapperProgress;
    private AtomicBoolean mInProgress = new AtomicBoolean();
    private EditTextValidator mFeedbackValidator;

    /**
     * The ticket and the disposable container are set up before super.onCreate, because setupView
     * and the request chains read both fields.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        if (getIntent().getExtras() != null) {
            String json = getIntent().getStringExtra(EXTRA_INITIAL_TICKET);

            if (!TextUtils.isEmpty(json)) {
                mTicketEntity = new Gson().fromJson(json, TicketEntity.class);
            }
        }

        setupTitle(mTicketEntity.getSubject());
        mCompositeDisposable = new CompositeDisposable();
        super.onCreate(savedInstanceState);
    }

    /**
     * Disposing the container cancels every request added through onSubscribe, so no callback
     * reaches the views once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed())
            mCompositeDisposable.dispose();
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_ticket_detail);
    }

    @Override
    protected void setupView() {
        super.setupView();

        mUIWrapperMain = findViewById(R.id.wrapperMain);
        mUIWrapperProgress = findViewById(R.id.wrapperProgress);

        mUIRefresh = findViewById(R.id.swipeRefresher);
        mUIRefresh.setOnRefreshListener(this);
        findViewById(R.id.btnSend).setOnClickListener(this);

        mUINoteBodyEdit = findViewById(R.id.edit_content);
        // The send text must pass both checks: a null-or-empty check, then a length check built
        // with Integer.MAX_VALUE and 20 in the constructor's own argument order. validate() is
        // called before each send.
        mFeedbackValidator = new EditTextValidator(this, mUINoteBodyEdit)
                .addExecutor(new NullOrEmptyValidation(this, getString(R.string.common_feedback_validate_message_error)))
                .addExecutor(new CharacterLengthValidation(this, getString(R.string.common_feedback_validate_message_incorrect_characters_count), Integer.MAX_VALUE, 20));

        RecyclerView recyclerView = findViewById(R.id.lstConversation);
        // The adapter gets a fresh empty list. Every later refresh and send changes this list in
        // place.
        this.mConversationAdapter = new ConversationsAdapter(this, mTicketEntity, new ArrayList<ConversationEntity>());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setAdapter(mConversationAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Loads the thread as soon as the views exist, so the user doesn't need to pull to refresh
        // first.
        refresh();
    }

    /**
     * Posting to the refresh view lets setRefreshing(true) run from the view's message queue. The
     * spinner then shows before the load starts.
     */
    private void refresh() {
        mUIRefresh.post(new Runnable() {
            @Override
            public void run() {
                mUIRefresh.setRefreshing(true);
                onRefresh();
            }
        });
    }

    /**
     * Waits 1000 ms, then runs two requests in a row: view-ticket first, then the ticket's
     * conversations. Both calls subscribe on the io scheduler, and results come back on the main
     * thread.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The query map is passed to the conversations call with no entries.
                final Map<String, String> q = new HashMap<String, String>();

                Observable<Response<List<ConversationEntity>>> ret = TicketMethods.getInstance().getViewTicketObservable(mTicketEntity.getId() + "")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                // Clearing the list on subscribe means a pull-to-refresh rebuilds
                                // the thread and does not append duplicates.
                                mConversationAdapter.reset();
                            }
                        })
                        .flatMap(new Function<TicketEntity, ObservableSource<Response<List<ConversationEntity>>>>() {
                            @Override
                            public ObservableSource<Response<List<ConversationEntity>>> apply(final TicketEntity ticketEntity) throws Exception {
                                // If the server returns no ticket, the previous mTicketEntity is
                                // kept, so the original description and the conversations request
                                // still have a ticket to use.
                                if (!Utility.isNull(ticketEntity))
                                    mTicketEntity = ticketEntity;

                                // put original description at the beginning.
                                mConversationAdapter.addSingle(ConversationEntity.createOriginalConversation(mTicketEntity));

                                return TicketMethods.getInstance().getConversationsByTicketIdObservable(mTicketEntity.getId(), q)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread());
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                // Runs after success, error or disposal, so the spinner always
                                // stops.
                                mUIRefresh.setRefreshing(false);
                            }
                        });

                ret.subscribe(new Observer<Response<List<ConversationEntity>>>() {
                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        mCompositeDisposable.add(disposable);
                    }

                    @Override
                    public void onNext(Response<List<ConversationEntity>> response) {
                        // A missing body counts as size 0 and adds nothing. For example, a body of
                        // 5 entries with 2 private ones appends 3 rows after the original
                        // description.
                        final int size = response.body() != null ? response.body().size() : 0;
                        Log.d(TAG, "onNext: ConversationEntity size is:" + size);

                        ArrayList<ConversationEntity> conversationEntities = new ArrayList<>();

                        if (response.body() != null)
                            for (ConversationEntity entity : response.body())
                                if (!Utility.isNull(entity) && !entity.getIsPrivate()) {
                                    conversationEntities.add(entity);
                                }

                        mConversationAdapter.add(conversationEntities);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error nothing is added after the original description, which may
                        // already be in the list.
                        Toast.makeText(mContext, getString(R.string.common_feedback_fetch_failed), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }
        }, 1000);
    }

    /**
     * Sends only when validation passes. The new note is built from the ticket's user id and the
     * typed text, then posted to the ticket.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            if (!mFeedbackValidator.validate())
                return;
            hideKeyboard();
            ConversationEntity conversationEntity = new ConversationEntity(mTicketEntity.getUserId(), mUINoteBodyEdit.getText().toString());
            TicketMethods.getInstance().getCreateNoteObservable(mTicketEntity.getId(), conversationEntity).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            // Cleared before each send, so a note returned by an earlier send
                            // can't make this one look successful.
                            mReturnedConversation = null;

                            showProgress();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            hideProgress();

                            // The typed text is cleared only when the server returned a
                            // conversation. After a failure the user can retry without typing it
                            // again.
                            if (!Utility.isNull(mReturnedConversation))
                                mUINoteBodyEdit.setText("");
                        }
                    })
                    .subscribe(new Observer<ConversationEntity>() {
                        private Disposable disposable;

                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;

                            mCompositeDisposable.add(disposable);
                        }

                        @Override
                        public void onNext(ConversationEntity conversationEntity) {
                            // The returned note is appended at the end of the list. No full
                            // refresh is done after a send.
                            mReturnedConversation = conversationEntity;

                            mConversationAdapter.addSingle(mReturnedConversation);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toast.makeText(mContext, getString(R.string.common_feedback_send_failed), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches while the overlay is shown. This stops a
     * second send while one is still running.
     */
    private void showProgress() {
        mInProgress.set(true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mUIWrapperProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Must run after every send, as doFinally ensures. Otherwise the window keeps ignoring
     * touches.
     */
    private void hideProgress() {
        mUIWrapperProgress.setVisibility(View.GONE);
        mInProgress.set(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Hides the soft keyboard using the note field's window token before the progress overlay
     * appears.
     */
    private void hideKeyboard() {
        if (mUINoteBodyEdit != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUINoteBodyEdit.getWindowToken(), 0);
        }
    }


    /**
     * Holds the thread in display order and picks a layout for each row. Rows from the ticket's
     * user use the customer layout and all other rows use the agent layout. When the list is
     * empty, it shows one placeholder row.
     */
    class ConversationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row types returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private final int VIEW_AGENT = 100;
        private final int VIEW_CUSTOMER = 101;
        private final int VIEW_EMPTY = 102;

        private Context context;
        private TicketEntity owner;
        private List<ConversationEntity> conversations;

        ConversationsAdapter(Context context, TicketEntity owner, List<ConversationEntity> conversations) {
            this.context = context;
            this.owner = owner;
            this.conversations = conversations;
        }

        /**
         * Swaps in a different list object. After this, reset, add and addSingle change the new
         * list.
         */
        void updateDataSource(final List<ConversationEntity> conversations) {
            this.conversations = conversations;
            notifyDataSetChanged();
        }

        /**
         * Empties the list in place, which shows the placeholder row.
         */
        void reset() {
            conversations.clear();
            notifyDataSetChanged();
        }

        /**
         * A null or empty list is ignored and no redraw is triggered.
         */
        void add(List<ConversationEntity> conversationEntity) {
            if (conversationEntity == null || conversationEntity.size() == 0)
                return;

            conversations.addAll(conversationEntity);
            notifyDataSetChanged();
        }

        /**
         * A null entry is ignored, so a failed conversion can't add a blank row.
         */
        void addSingle(ConversationEntity conversationEntity) {
            if (conversationEntity == null)
                return;

            conversations.add(conversationEntity);
            notifyDataSetChanged();
        }

        /**
         * A row is typed as customer when its user id equals the current ticket's user id, and as
         * agent otherwise. If the list is empty, the single row from getItemCount is typed
         * VIEW_EMPTY.
         */
        @Override
        public int getItemViewType(int position) {
            if (conversations.size() > 0) {
                if (conversations.get(position).getUserId().equals(mTicketEntity.getUserId())) {
                    return VIEW_CUSTOMER;
                } else {
                    return VIEW_AGENT;
                }
            } else {
                return VIEW_EMPTY;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Starts with the placeholder holder, so an unmatched view type still gets a holder to
            // return.
            RecyclerView.ViewHolder holder = new EmptyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_common_no_content, parent, false));

            if (viewType == VIEW_CUSTOMER) {
                holder = new NormalViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_freshdesk_conversation_customer, parent, false));
            } else if (viewType == VIEW_AGENT) {
                holder = new NormalViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_freshdesk_conversation_agent, parent, false));
            } else if (viewType == VIEW_EMPTY) {
                holder = new EmptyViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_common_no_content, parent, false));
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NormalViewHolder) {
                final NormalViewHolder nvh = (NormalViewHolder) holder;
                // The body is stored as HTML and rendered with Html.fromHtml. LinkMovementMethod
                // makes any links in it tappable.
                nvh.txtBody.setText(Html.fromHtml(conversations.get(position).getHTMLBody()));
                nvh.txtBody.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (holder instanceof EmptyViewHolder) {
                final EmptyViewHolder eh = (EmptyViewHolder) holder;
            }
        }

        /**
         * Never returns 0. With 0 conversations it returns 1, and position 0 then gets VIEW_EMPTY
         * and the no-content layout. With 3 conversations it returns 3.
         */
        @Override
        public int getItemCount() {
            return conversations.size() > 0 ? conversations.size() : 1;
        }

        /**
         * Holder for customer and agent rows. Both layouts must contain a txtBody TextView.
         */
        class NormalViewHolder extends RecyclerView.ViewHolder {
            TextView txtBody;

            NormalViewHolder(View v) {
                super(v);
                txtBody = v.findViewById(R.id.txtBody);
            }
        }

        /**
         * Holder for the no-content placeholder. Binding leaves it as inflated.
         */
        class EmptyViewHolder extends RecyclerView.ViewHolder {
            EmptyViewHolder(View v) {
                super(v);
            }
        }
    }
}
