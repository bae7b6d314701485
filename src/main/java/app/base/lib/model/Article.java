/*
 * Plain data holder for one article entry: author, image, category, description, name, timestamp,
 * an id, a divider flag with its title, and password protection with the stored password. Values
 * are read and written only through getters and setters, with no checks. Headline, tags and url
 * have setters but no field or getter, so they cannot be read back from an object.
 */
package app.base.lib.model;

public class Article {

    private String author;
    private String image;
    private int id;
    /**
     * Starts as an empty string, so getPassword returns null only if setPassword was given null.
     */
    private String password = "";
    private String category;
    private String description;
    /**
     * Both flags are boxed Booleans. The constructor sets them to false, but a null passed to a
     * setter is kept and will throw if it is later unboxed.
     */
    private Boolean divider;
    private Boolean passwordProtected;
    private String name;
    private String dividerTitle;
    private String timeStamp;

    public Article() {
        this.divider = false;
        this.passwordProtected = false;
    }

    public String getAuthor() {
        return author;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDivider(Boolean divider) {
        this.divider = divider;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setPasswordProtected(Boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getDivider() {
        return divider;
    }

    public void setDividerTitle(String dividerTitle) {
        this.dividerTitle = dividerTitle;
    }

    public String getDividerTitle() {
        return dividerTitle;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setHeadline(String url) {
        // The value is not stored.
    }

    public String getPassword() {
        return password;
    }

    public void setTags(String tags) {
        // The value is not stored.
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Boolean getPasswordProtected() {
        return passwordProtected;
    }

    public void setUrl(String url) {
        // The value is not stored.
    }
}
