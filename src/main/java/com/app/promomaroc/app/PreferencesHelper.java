/*
 * Wraps the private "app_settings" SharedPreferences. It holds plain string and boolean settings
 * with defaults, plus lists of Category stored as JSON array strings. setList writes each
 * category's id, name, type and slug as one array under a key, and getList parses that back into
 * new Category objects, so both must use the same four field names. Writes go through apply(),
 * which updates the in-memory values at once and saves to disk in the background.
 */
package com.app.promomaroc.app;

import android.content.Context;
import android.content.SharedPreferences;

import app.base.lib.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and the site's menus, kept in SharedPreferences.
 */
public class PreferencesHelper {

    private final SharedPreferences prefs;

    public PreferencesHelper(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Null until categories were saved.
     */
    public List<Category> getCategories() {
        return getList("categories");
    }

    public void setCategories(List<Category> categories) {
        setList("categories", categories);
    }

    public void setFeaturedCategories(List<Category> categories) {
        setList("featured_categories", categories);
    }

    public List<Category> getCustomMenu() {
        return getList("custom_menu");
    }

    public void setCustomMenu(List<Category> menu) {
        setList("custom_menu", menu);
    }

    /**
     * Written under menu_mode, the key getMenuType reads, which falls back to "categories" when
     * nothing was saved.
     */
    public void setMenuMode(String mode) {
        prefs.edit().putString("menu_mode", mode).apply();
    }

    public String getMenuType() {
        return prefs.getString("menu_mode", "categories");
    }

    /**
     * The list style: small, large or title-overlay.
     */
    public String getFeedViewStyle() {
        return prefs.getString("feed_view_style", "small");
    }

    public void setFeedViewStyle(String style) {
        prefs.edit().putString("feed_view_style", style).apply();
    }

    public boolean shouldShowIntro() {
        // Defaults to true, so the intro is due until setShowIntro(false) has been saved.
        return prefs.getBoolean("show_intro", true);
    }

    public void setShowIntro(boolean show) {
        prefs.edit().putBoolean("show_intro", show).apply();
    }

    private List<Category> getList(String key) {
        String json = prefs.getString(key, null);
        // A missing key gives null, which keeps "never saved" apart from a saved empty list: "[]"
        // parses to an empty list.
        if (json == null) {
            return null;
        }
        List<Category> list = new ArrayList<>();
        // On malformed JSON the catch keeps the categories parsed before the error, so the result
        // can be a partial list rather than null.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Category category = new Category();
                // setList's put with a null value leaves the key out, so with these null fallbacks
                // a null field comes back as null. A missing type comes back as "category".
                category.setId(obj.optString("id", null));
                category.setName(obj.optString("name", null));
                category.setType(obj.optString("type", "category"));
                category.setSlug(obj.optString("slug", null));
                list.add(category);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void setList(String key, List<Category> list) {
        // Replaces the whole stored list under the key; nothing is merged with what was saved
        // before.
        JSONArray array = new JSONArray();
        try {
            for (Category category : list) {
                JSONObject obj = new JSONObject();
                obj.put("id", category.getId());
                obj.put("name", category.getName());
                obj.put("type", category.getType());
                obj.put("slug", category.getSlug());
                array.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The array is saved even if serialising stopped early, keeping only the entries put
        // before the error.
        prefs.edit().putString(key, array.toString()).apply();
    }
}
