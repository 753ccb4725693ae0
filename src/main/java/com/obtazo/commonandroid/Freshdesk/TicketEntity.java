package com.obtazo.commonandroid.Freshdesk;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.obtazo.commonandroid.R;

import java.util.List;

/**
 * A support ticket as the ticket service returns it (JSON through Gson). Equality is identity, so a
 * list can hold a placeholder ticket and find it again.
 */
public class TicketEntity {
    /** The service's status codes. */
    public enum TicketStatus {
        /**
         * The codes follow the service: 2 to 5. Unknown(0) is also what fromCode returns for any
         * code it does not know.
         */
        Open(2), Pending(3), Resolved(4), Closed(5), Unknown(0);

        private final int code;

        TicketStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code outside 2 to 5 gives Unknown. For example, 6 gives Unknown, as does the 0 of a
         * ticket built locally.
         */
        public static TicketStatus fromCode(int code) {
            for (TicketStatus status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return Unknown;
        }
    }

    @SerializedName("id")
    private long id;
    @SerializedName("subject")
    private String subject;
    /** HTML body of the first message; only the single-ticket view returns it. */
    @SerializedName("description")
    private String description;
    @SerializedName("description_text")
    private String description_text;
    @SerializedName("status")
    private int status;
    @SerializedName("priority")
    private int priority;
    /** 0 when the ticket has no group. */
    @SerializedName("group_id")
    private long group_id;
    @SerializedName("requester_id")
    private Long requester_id;
    @SerializedName("tags")
    private List<String> tags;
    @SerializedName("created_at")
    private String created_at;
    @SerializedName("updated_at")
    private String updated_at;

    /**
     * A placeholder with only a subject: id 0, status Unknown, group_id 0 and a null requester.
     */
    public static TicketEntity createEmptyTicket(String subject) {
        TicketEntity ticket = new TicketEntity();
        ticket.subject = subject;
        return ticket;
    }

    public long getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * The HTML description, or the plain text one escaped when only that is present.
     */
    public String getDescription() {
        if (description != null) {
            return description;
        }
        // Escaped so the plain text can be inserted into HTML unchanged.
        return description_text == null ? "" : android.text.TextUtils.htmlEncode(description_text);
    }

    public long getGroup_id() {
        return group_id;
    }

    /** The requester's id, null for a ticket not read from the service. */
    public Long getUserId() {
        return requester_id;
    }

    public TicketStatus getStatus() {
        return TicketStatus.fromCode(status);
    }

    public String getDisplayedStatus(Context context) {
        switch (getStatus()) {
            case Open:
                return context.getString(R.string.common_status_open);
            case Pending:
                return context.getString(R.string.common_status_pending);
            case Resolved:
                return context.getString(R.string.common_status_resolved);
            case Closed:
                return context.getString(R.string.common_status_closed);
            default:
                // Unknown has no string resource, so the untranslated word is shown.
                return "Unknown";
        }
    }

    public int getStatusIconResId() {
        switch (getStatus()) {
            case Open:
                return R.drawable.uicommon_ic_ticket_open;
            case Pending:
                return R.drawable.uicommon_ic_ticket_pending;
            case Resolved:
                return R.drawable.uicommon_ic_ticket_resolved;
            // Unknown and Closed share the closed icon.
            default:
                return R.drawable.uicommon_ic_ticket_closed;
        }
    }
}
