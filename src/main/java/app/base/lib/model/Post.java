/*
 * Holds one post's id, name, description, category and thumbnail. The fields are public, so they
 * can be set directly as well as through the setters. The id is a boxed Integer that stays null
 * until assigned, and unboxing it before then throws. The note setter keeps nothing.
 */
package app.base.lib.model;

public class Post {
    public Integer id;
    public String name;
    public String description;
    public String category;
    public String thumbnail;



    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setNote(String name) {
        // The value is not stored.
    }



    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCategory() {
        return category;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;

    }
}
