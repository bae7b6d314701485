package app.base.lib.model;

public class Article {

    private String title;
    private String summary;
    private int index;
    private String keyword = "";
    private String imageUrl;
    private String date;
    private Boolean bookmarked;
    private Boolean visited;
    private String url;
    private String link;
    private String author;

    public Article() {
        this.bookmarked = false;
        this.visited = false;
    }

    public String getTitle() {
        return title;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBookmarked(Boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setVisited(Boolean visited) {
        this.visited = visited;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Boolean getBookmarked() {
        return bookmarked;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getIndex() {
        return index;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSummary() {
        return summary;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getUrl() {
        return url;
    }

    public void setHeadline(String url) {
        // The value is not stored.
    }

    public String getKeyword() {
        return keyword;
    }

    public void setTags(String tags) {
        // The value is not stored.
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Boolean getVisited() {
        return visited;
    }

    public void setStatus(String url) {
        // The value is not stored.
    }
}
