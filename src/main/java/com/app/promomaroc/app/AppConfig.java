package com.app.promomaroc.app;

/**
 * The app's constants. siteUrl is the one setting for the site's address: every request is built
 * from apiUrl(), and runs and tests point it at the API stand-in on this machine.
 */
public class AppConfig {

    public static String siteUrl = "https://www.deals-site.example/";

    public static Boolean forceArabicLocale = false;
    public static String[] internalDomains = {"deals-site.example"};
    public static Boolean reverseLayout = false;
    public static Boolean enabled = true;
    public static boolean isRtl = false;

    public static String apiUrl() {
        return siteUrl + "wp-json/bp4a-api/v2/";
    }
}
