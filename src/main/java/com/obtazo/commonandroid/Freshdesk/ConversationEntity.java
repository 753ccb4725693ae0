package com.obtazo.commonandroid.Freshdesk;

import com.google.gson.annotations.SerializedName;

/**
 * One reply or note of a ticket's conversation (JSON through Gson). Built locally it is the body
 * of a new public note.
 */
public class ConversationEntity {
    @SerializedName("id")
    private Long id;
    /** HTML */
    @SerializedName("body")
    private String body;
    @SerializedName("body_text")
    private String body_text;
    @SerializedName("user_id")
    private Long user_id;
    @SerializedName("private")
    private boolean isPrivate;
    @SerializedName("ticket_id")
    private Long ticket_id;
    @SerializedName("created_at")
    private String created_at;

    /**
     * Gson uses this constructor, as does createOriginalConversation. Fields that are not set stay
     * null and isPrivate stays false.
     */
    private ConversationEntity() {
    }

    /**
     * A public note by userId; text is plain text, kept as HTML with its line breaks.
     */
    public ConversationEntity(Long userId, String text) {
        this.user_id = userId;
        // The text is escaped first so user input is never read as markup, and line breaks become
        // <br> afterwards so they survive. For example, "a<b\nc" gives "a&lt;b<br>c".
        this.body = text == null ? "" : android.text.TextUtils.htmlEncode(text).replace("\n", "<br>");
        this.isPrivate = false;
    }

    /**
     * The ticket's own description shown as the first message of the thread, written by the
     * requester.
     */
    public static ConversationEntity createOriginalConversation(TicketEntity ticket) {
        ConversationEntity conversation = new ConversationEntity();
        conversation.user_id = ticket.getUserId();
        conversation.body = ticket.getDescription();
        conversation.ticket_id = ticket.getId();
        return conversation;
    }

    public Long getUserId() {
        return user_id;
    }

    public boolean getIsPrivate() {
        return isPrivate;
    }

    public String getHTMLBody() {
        if (body != null) {
            return body;
        }
        // body is preferred. body_text is escaped so the result can always go where HTML is
        // expected.
        return body_text == null ? "" : android.text.TextUtils.htmlEncode(body_text);
    }
}
