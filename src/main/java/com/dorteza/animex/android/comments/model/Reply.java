package com.dorteza.animex.android.comments.model;

/**
 * A reply reuses Comment with the comment id fixed at -1 and the replies count at 0. replyId is
 * its own id, and mentionedUsername names the user it answers, if any.
 */
public class Reply extends Comment {
    private int replyId;
    private String mentionedUsername;

    public Reply() {
    }

    /**
     * Creates an instance of reply to use.
     *
     * @param uid             User id
     * @param username        User name
     * @param profileIcon     User profile icon
     * @param replyId         The reply's own id
     * @param replyBody       Body text
     * @param publishDate     Publish date
     * @param mentionedUsername User name of the one the reply answers, if there is any.
     * @param isMarkedAsSpoil Spoil or not
     * @param isUserLiked     Whether the reply has been liked by the user before.
     * @param isUserDisliked  Whether the reply has been disliked by the user before.
     * @param likes           like count
     */
    public Reply(String uid, String username, String profileIcon, boolean verified, int replyId,
                 String replyBody, String publishDate, String mentionedUsername, boolean isMarkedAsSpoil,
                 boolean isActive, int likes, int dislikes, boolean isUserLiked,
                 boolean isUserDisliked) {

        // -1 marks that a reply has no commentId of its own. Replies of replies are not counted,
        // so the count is 0.
        super(uid, username, profileIcon, verified, -1,
                replyBody, publishDate, isMarkedAsSpoil, isActive, likes,
                dislikes, isUserLiked, isUserDisliked, 0);

        this.replyId = replyId;
        this.mentionedUsername = mentionedUsername;
    }

    /**
     * Returns Reply rather than Comment, so chained calls keep access to getReplyId and
     * getMentionedUsername.
     */
    public Reply withViewType(int viewType){
        super.setViewType(viewType);
        return this;
    }

    /**
     * It is to clarify that the reply does not have commentId.
     * @return The replies do not have <code>commentId</code>
     * @deprecated
     */
    @Override
    @Deprecated
    public int getCommentId() {
        return super.getCommentId();
    }

    @Override
    public Comment setViewType(int viewType) {
        return withViewType(viewType);
    }

    public String getMentionedUsername() {
        // As with profile icons, the literal string "null" is mapped to a real null.
        return (mentionedUsername != null && mentionedUsername.equals("null")) ? null : mentionedUsername;
    }

    public int getReplyId() {
        return replyId;
    }
}
