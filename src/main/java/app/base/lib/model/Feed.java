package app.base.lib.model;

public class Feed {
    private String title;
    private String summary;
    private String imageUrl;
    private String url;

    public String getUrl() {
        return url;
    }

    public void setRank(int rank) {
        // The value is not stored.
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String title) {
        // The value is not stored.
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;

    }

    public String getSummary() {
        return summary;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
