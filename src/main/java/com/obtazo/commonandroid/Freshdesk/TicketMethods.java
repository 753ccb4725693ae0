package com.obtazo.commonandroid.Freshdesk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The support-ticket service (Freshdesk API v2) as Rx Observables. Each Observable runs its request
 * on the thread that subscribes; callers pick it with subscribeOn. An HTTP error status arrives as
 * onError (retrofit2.HttpException), except for the Response-typed ones, which pass it on.
 */
public class TicketMethods {
    /**
     * Address of the ticket service, ending in "/"; requests go to tickets, tickets/{id}, ...
     * below it. Read from the system property com.obtazo.freshdesk.baseUrl, or set here (tests
     * point it at a local server); a change takes effect at the next getInstance().
     */
    public static volatile String sBaseUrl = System.getProperty("com.obtazo.freshdesk.baseUrl",
            "https://support.vendor.example/api/v2/");
    /**
     * The service's API key, sent as the basic-auth user name. System property
     * com.obtazo.freshdesk.apiKey; no key ships with the app.
     */
    public static volatile String sApiKey = System.getProperty("com.obtazo.freshdesk.apiKey",
            "YOUR_FRESHDESK_API_KEY");

    /**
     * Attachments go as raw bytes. The service gets each file's name from its form part.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    /**
     * Matches TicketStatus.Open. A new ticket always starts open.
     */
    private static final int STATUS_OPEN = 2;
    private static final int PRIORITY_LOW = 1;

    /**
     * Not volatile, because it is read and written only inside the synchronized getInstance.
     */
    private static TicketMethods instance = null;

    private final String mBaseUrl;
    private final String mApiKey;
    private final TicketService mService;

    interface TicketService {
        /**
         * The Response type keeps the headers, so the caller can read "link" for the next page.
         */
        @GET("tickets")
        Observable<Response<List<TicketEntity>>> getTickets(@QueryMap Map<String, Object> query);

        @GET("tickets/{id}")
        Observable<TicketEntity> viewTicket(@Path("id") String id);

        @GET("tickets/{id}/conversations")
        Observable<Response<List<ConversationEntity>>> getConversations(@Path("id") long id, @QueryMap Map<String, String> query);

        @POST("tickets/{id}/notes")
        Observable<ConversationEntity> createNote(@Path("id") long id, @Body ConversationEntity note);

        @POST("tickets")
        Observable<TicketEntity> createTicket(@Body RequestBody ticket);
    }

    private TicketMethods(String baseUrl, final String apiKey) {
        mBaseUrl = baseUrl;
        mApiKey = apiKey;

        // The API key is sent as the user name, and the password is a fixed "X". The header is
        // built once per instance.
        final String authorization = Credentials.basic(apiKey, "X");
        // header() replaces any Authorization a request already has, so every call carries this
        // key.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization)
                        .build()))
                .build();

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Retrofit needs a base address ending in '/' for relative paths such as "tickets" to
        // resolve under it. For example, ".../api/v2" becomes ".../api/v2/".
        mService = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(TicketService.class);
    }

    public static synchronized TicketMethods getInstance() {
        String baseUrl = sBaseUrl;
        String apiKey = sApiKey;
        // The statics are read once into locals, so the check and the new client use the same
        // pair. A change to either value rebuilds the client here.
        if (instance == null || !instance.mBaseUrl.equals(baseUrl) || !instance.mApiKey.equals(apiKey)) {
            instance = new TicketMethods(baseUrl, apiKey);
        }
        return instance;
    }

    /**
     * One page of tickets matching the query (e.g. email, updated_since, page). The response's
     * "link" header names the next page, see FreshdeskHelper.getNextLinkQueryMap.
     */
    public Observable<Response<List<TicketEntity>>> getTicketsObservable(Map<String, Object> queryMap) {
        return mService.getTickets(queryMap);
    }

    public Observable<TicketEntity> getViewTicketObservable(String ticketId) {
        return mService.viewTicket(ticketId);
    }

    public Observable<Response<List<ConversationEntity>>> getConversationsByTicketIdObservable(long ticketId, Map<String, String> queryMap) {
        return mService.getConversations(ticketId, queryMap);
    }

    /**
     * Adds the note to the ticket; emits the note as the service stored it.
     */
    public Observable<ConversationEntity> getCreateNoteObservable(long ticketId, ConversationEntity note) {
        return mService.createNote(ticketId, note);
    }

    /**
     * Opens a ticket in the support group, low priority, with the files attached. description is
     * HTML. Emits the created ticket.
     */
    public Observable<TicketEntity> getCreateTicketObservable(String name, String email, String subject,
                                                              String description, List<String> tags, List<File> attachments) {
        // Multipart form data is used so files can be attached. The plain fields go as form parts
        // too.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("email", email)
                .addFormDataPart("subject", subject)
                .addFormDataPart("description", description)
                .addFormDataPart("status", String.valueOf(STATUS_OPEN))
                .addFormDataPart("priority", String.valueOf(PRIORITY_LOW))
                .addFormDataPart("group_id", String.valueOf(FreshdeskHelper.SUPPORT_GROUP_ID));
        // An empty name is left out and the field is not sent.
        if (name != null && !name.isEmpty()) {
            builder.addFormDataPart("name", name);
        }
        if (tags != null) {
            for (String tag : tags) {
                // One "tags[]" part is sent per tag, which the service reads as an array. An empty
                // list sends none.
                builder.addFormDataPart("tags[]", tag);
            }
        }
        if (attachments != null) {
            for (File file : attachments) {
                // Each file is read only when the request body is written, not here.
                builder.addFormDataPart("attachments[]", file.getName(), RequestBody.create(OCTET_STREAM, file));
            }
        }
        return mService.createTicket(builder.build());
    }
}
