/*
 * Describes one category with public fields and matching getters and setters, so callers may use
 * either. The id is held as a string, and type starts as "category" until setType changes it.
 */
package app.base.lib.model;

public class Category {

    public String id;
    public String name;
    public String type = "category";
    public String slug;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
