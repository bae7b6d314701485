/*
 * Holds one feed item: its content, timestamp, author name and profile picture, all strings set
 * and read through accessors. Only these four values are kept. Rank and subtitle can be passed to
 * their setters, but there is no field for them.
 */
package app.base.lib.model;

public class Feed {
    private String content;
    private String timeStamp;
    private String profilePic;
    private String author;

    public String getAuthor() {
        return author;
    }

    public void setRank(int rank) {
        // The value is not stored.
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setSubtitle(String title) {
        // The value is not stored.
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setContent(String content) {
        this.content = content;

    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
