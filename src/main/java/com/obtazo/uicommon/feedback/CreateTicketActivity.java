/*
 * Collects and sends a support ticket. onCreate reads the initial name, email, attachments and
 * tags from the extras. setupView fills the form, falling back to the cached requester, and builds
 * a validator for each of the email, subject and message fields. A tap on send validates those
 * fields, then runs createTicket, which prepares the attachment files and creates the ticket on an
 * io thread while showing progress. On success it caches the requester, sets the OK result and
 * finishes; on failure it shows a toast and leaves the form open.
 */
package com.obtazo.uicommon.feedback;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.commonandroid.Freshdesk.CachedData;
import com.obtazo.commonandroid.Freshdesk.FreshdeskHelper;
import com.obtazo.commonandroid.Freshdesk.TicketEntity;
import com.obtazo.commonandroid.Freshdesk.TicketMethods;
import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.activity.BaseActivity;
import com.obtazo.uicommon.validation.CharacterLengthValidation;
import com.obtazo.uicommon.validation.EditTextValidator;
import com.obtazo.uicommon.validation.NullOrEmptyValidation;
import com.obtazo.uicommon.validation.ValidationExecutor;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Form for a new support ticket: name, email, subject and message, with the files passed in (the
 * zipped app log) attached unless the user unticks them. Started for a result by
 * FeedbackManager.showTicketCreationActivity; on success it saves the requester for the ticket
 * list and returns RESULT_OK with RESULT_KEY_TICKET_CREATED set.
 */
public class CreateTicketActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CreateTicketActivity.class.getSimpleName();
    // The keys FeedbackManager writes.
    public static final String EXTRA_INITIAL_USER_NAME = "initialUserName";
    public static final String EXTRA_INITIAL_USER_EMAIL = "initialUserEmail";
    public static final String EXTRA_INITIAL_ATTACHMENTS = "initialAttachments";
    public static final String EXTRA_INITIAL_TAGS = "initialTags";

    /**
     * Minimum message length, handed to the length validation in setupView together with
     * Integer.MAX_VALUE.
     */
    private static final int MIN_DESCRIPTION_LENGTH = 20;

    private String mInitialUserName;
    private String mInitialUserEmail;
    /**
     * Starts empty rather than null, so setupView and createTicket can use it when there are no
     * extras.
     */
    private List<Uri> mInitialAttachments = new ArrayList<>();
    /**
     * Stays null when the extras carry no tags; createTicket then sends an empty tag list.
     */
    private ArrayList<String> mInitialTags;

    /**
     * Holds the ticket request's subscription so onDestroy can cancel it.
     */
    private CompositeDisposable mCompositeDisposable;

    private EditText mUINameEdit;
    private EditText mUIEmailEdit;
    private EditText mUISubjectEdit;
    private EditText mUIDescriptionEdit;
    private CheckBox mUIAttachCheck;
    private Button mUISendButton;
    private View mUIWrapperProgress;

    private EditTextValidator mEmailValidator;
    private EditTextValidator mSubjectValidator;
    private EditTextValidator mDescriptionValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which runs setupView.
        Bundle extras = getIntent().getExtras();
        // Without extras every initial value stays null or empty, and the form relies on the
        // cached requester alone.
        if (extras != null) {
            mInitialUserName = extras.getString(EXTRA_INITIAL_USER_NAME);
            mInitialUserEmail = extras.getString(EXTRA_INITIAL_USER_EMAIL);
            Parcelable[] attachments = extras.getParcelableArray(EXTRA_INITIAL_ATTACHMENTS);
            if (attachments != null) {
                for (Parcelable parcelable : attachments) {
                    // Entries that are not Uris are dropped, so the list holds only Uris.
                    if (parcelable instanceof Uri) {
                        mInitialAttachments.add((Uri) parcelable);
                    }
                }
            }
            mInitialTags = extras.getStringArrayList(EXTRA_INITIAL_TAGS);
        }
        setupTitle(getString(R.string.uicommon_create_ticket_title));
        mCompositeDisposable = new CompositeDisposable();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops delivery to the observer, so a request that ends after the screen is
        // gone does not toast, set a result or finish.
        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.dispose();
        }
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.uicommon_activity_create_ticket);
    }

    @Override
    protected void setupView() {
        super.setupView();

        mUINameEdit = findViewById(R.id.editUserName);
        mUIEmailEdit = findViewById(R.id.editUserEmail);
        mUISubjectEdit = findViewById(R.id.editSubject);
        mUIDescriptionEdit = findViewById(R.id.editDescription);
        mUIAttachCheck = findViewById(R.id.chkAttachFiles);
        TextView attachmentNames = findViewById(R.id.txtAttachments);
        mUIWrapperProgress = findViewById(R.id.wrapperProgress);
        mUISendButton = findViewById(R.id.btnCreateTicket);
        mUISendButton.setOnClickListener(this);

        // The details passed in win; otherwise those of the last ticket sent from this device.
        CachedData cachedData = FreshdeskHelper.getInstance().getCachedData(this);
        // With a name passed in and no email, for example, the name field shows the passed name
        // and the email field the cached address.
        String name = mInitialUserName;
        String email = mInitialUserEmail;
        if (TextUtils.isEmpty(name) && cachedData != null) {
            name = cachedData.getUserName();
        }
        if (TextUtils.isEmpty(email) && cachedData != null) {
            email = cachedData.getEmailAddress();
        }
        mUINameEdit.setText(name);
        mUIEmailEdit.setText(email);

        // With nothing to attach the checkbox is hidden, and createTicket reads that hidden state
        // as "send no files".
        if (mInitialAttachments.isEmpty()) {
            mUIAttachCheck.setVisibility(View.GONE);
            attachmentNames.setVisibility(View.GONE);
        } else {
            mUIAttachCheck.setChecked(true);
            StringBuilder names = new StringBuilder();
            // Names are joined with ", " in list order, and index i gives the fallback name, so
            // the second of two unnamed attachments shows as attachment1.
            for (int i = 0; i < mInitialAttachments.size(); i++) {
                if (i > 0) {
                    names.append(", ");
                }
                names.append(getAttachmentName(mInitialAttachments.get(i), i));
            }
            attachmentNames.setText(names.toString());
        }

        mEmailValidator = new EditTextValidator(this, mUIEmailEdit)
                .addExecutor(new NullOrEmptyValidation(this, getString(R.string.uicommon_create_ticket_email_error)))
                .addExecutor(new ValidationExecutor(this, getString(R.string.uicommon_create_ticket_email_error)) {
                    @Override
                    public boolean isValid(String text) {
                        // Trimmed before matching, just as createTicket trims the value it sends,
                        // so surrounding spaces do not fail the check.
                        return Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
                    }
                });
        mSubjectValidator = new EditTextValidator(this, mUISubjectEdit)
                .addExecutor(new NullOrEmptyValidation(this, getString(R.string.uicommon_create_ticket_subject_error)));
        mDescriptionValidator = new EditTextValidator(this, mUIDescriptionEdit)
                .addExecutor(new NullOrEmptyValidation(this, getString(R.string.common_feedback_validate_message_error)))
                .addExecutor(new CharacterLengthValidation(this, getString(R.string.common_feedback_validate_message_incorrect_characters_count), Integer.MAX_VALUE, MIN_DESCRIPTION_LENGTH));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCreateTicket) {
            // The first field that fails shows its error and the form stays open.
            if (!mEmailValidator.validate() || !mSubjectValidator.validate() || !mDescriptionValidator.validate()) {
                return;
            }
            hideKeyboard();
            createTicket();
        }
    }

    private void createTicket() {
        // Form values are read here on the main thread into finals, because the callable and
        // flatMap below run on an io thread and use only these copies.
        final String name = mUINameEdit.getText().toString().trim();
        final String email = mUIEmailEdit.getText().toString().trim();
        final String subject = mUISubjectEdit.getText().toString().trim();
        // The user's text is escaped and its line breaks turned into <br>, then a blank line and
        // the device details follow; the message "a<b\nok" becomes "a&lt;b<br>ok<br><br>App: ...".
        final String description = toHtml(mUIDescriptionEdit.getText().toString().trim()) + "<br><br>" + toHtml(getDeviceInfo());
        final List<String> tags = mInitialTags == null ? new ArrayList<String>() : new ArrayList<>(mInitialTags);
        // Files go along only when the checkbox is both shown and ticked.
        final List<Uri> attachments = mUIAttachCheck.getVisibility() == View.VISIBLE && mUIAttachCheck.isChecked()
                ? new ArrayList<>(mInitialAttachments) : new ArrayList<Uri>();
        // Only the application context is captured for the io work that copies attachments.
        final Context appContext = getApplicationContext();

        // Attachments are read and the request is sent on an io thread; the result comes back on
        // the main thread.
        Observable.fromCallable(new Callable<List<File>>() {
                    @Override
                    public List<File> call() throws Exception {
                        // Runs on the io thread chosen by subscribeOn, so copying content
                        // addresses does not block the UI.
                        return prepareAttachments(appContext, attachments);
                    }
                })
                .flatMap(new Function<List<File>, ObservableSource<TicketEntity>>() {
                    @Override
                    public ObservableSource<TicketEntity> apply(List<File> files) throws Exception {
                        // The request starts only after all attachments are prepared, and it gets
                        // whichever files could be read.
                        return TicketMethods.getInstance().getCreateTicketObservable(name, email, subject, description, tags, files);
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    // doOnSubscribe sits below subscribeOn, so it runs on the subscribing main
                    // thread before the work moves to io; this is what lets it touch views.
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        showProgress();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    // Placed after observeOn, so it runs on the main thread after success or
                    // error, and also when the subscription is disposed, re-enabling the send
                    // button.
                    @Override
                    public void run() throws Exception {
                        hideProgress();
                    }
                })
                .subscribe(new Observer<TicketEntity>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    // Runs on the main thread. The requester is cached as typed and trimmed, so
                    // the next form is prefilled with it.
                    @Override
                    public void onNext(TicketEntity ticketEntity) {
                        // The ticket list looks tickets up by this address.
                        FreshdeskHelper.getInstance().saveCachedData(mContext, new CachedData(email, name));
                        Toast.makeText(mContext, getString(R.string.uicommon_create_ticket_created), Toast.LENGTH_LONG).show();

                        // The caller learns of the new ticket from RESULT_OK and this boolean
                        // extra.
                        Intent data = new Intent();
                        data.putExtra(FeedbackManager.RESULT_KEY_TICKET_CREATED, true);
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The form stays filled and doFinally re-enables the send button, so the
                        // user can send again.
                        Log.d(TAG, "create ticket failed: " + e.getMessage());
                        Toast.makeText(mContext, getString(R.string.common_feedback_send_failed), Toast.LENGTH_LONG).show();
                    }

                    // Nothing to do here: success is handled in onNext and progress in doFinally.
                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Files to upload for the given addresses: a readable file address is used as it is, anything
     * else is copied into the cache first. An attachment that cannot be read is left out.
     */
    private static List<File> prepareAttachments(Context context, List<Uri> uris) {
        List<File> files = new ArrayList<>();
        // Copies go into one cache subfolder, which is created only when a copy is actually
        // written.
        File folder = new File(context.getCacheDir(), "feedback_attachments");
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            // A readable local file is uploaded in place. A file address that is missing or
            // unreadable falls through to the content resolver, like any other scheme.
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                File file = new File(uri.getPath());
                if (file.isFile() && file.canRead()) {
                    files.add(file);
                    continue;
                }
            }

            InputStream in = null;
            OutputStream out = null;
            // The copy takes the attachment's name or its index-based fallback, for example
            // attachment2 for the third entry.
            File copy = new File(folder, getAttachmentName(uri, i));
            try {
                in = context.getContentResolver().openInputStream(uri);
                // When the resolver returns no stream, this entry is skipped; the finally block
                // still runs for it.
                if (in == null) {
                    continue;
                }
                if (!folder.exists()) {
                    // If the folder cannot be made, FileOutputStream throws FileNotFoundException,
                    // an IOException, and the catch skips the entry.
                    folder.mkdirs();
                }
                out = new FileOutputStream(copy);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                files.add(copy);
            } catch (IOException | SecurityException e) {
                Log.d(TAG, "attachment " + uri + " left out: " + e.getMessage());
            } finally {
                // Both streams are closed on every path, including the early continue.
                closeQuietly(in);
                closeQuietly(out);
            }
        }
        return files;
    }

    private static String getAttachmentName(Uri uri, int index) {
        String name = uri.getLastPathSegment();
        // A decoded last segment can contain "/" from an encoded %2F and would then point into a
        // subfolder; such names, like empty ones, become "attachment" plus the list index.
        if (TextUtils.isEmpty(name) || name.contains("/")) {
            name = "attachment" + index;
        }
        return name;
    }

    /**
     * Close errors are ignored, since by then the copy has already succeeded or failed.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Escaping comes first; if it ran after the replacement, the inserted <br> tags would be
     * escaped too.
     */
    private static String toHtml(String text) {
        return TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    /**
     * The version stays empty when the package lookup throws. The result has three lines: "App:
     * <package> <version>", then manufacturer and model, then the Android release.
     */
    private String getDeviceInfo() {
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ignored) {
        }
        return "App: " + getPackageName() + " " + version
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE;
    }

    private void showProgress() {
        // Disabling the button while the request runs keeps a second tap from sending a duplicate
        // ticket.
        mUISendButton.setEnabled(false);
        mUIWrapperProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mUIWrapperProgress.setVisibility(View.GONE);
        mUISendButton.setEnabled(true);
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
