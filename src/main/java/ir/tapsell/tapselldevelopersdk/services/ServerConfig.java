package ir.tapsell.tapselldevelopersdk.services;

/**
 * The server's addresses, all under one base URL.
 */
public class ServerConfig {
    private static String baseUrl = "http://localhost:8080";

    /** Points every request at another server, such as the stand-in on this machine. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getSuggestionsUrl() {
        return baseUrl + "/suggestions";
    }

    public static String getCompletionUrl() {
        return baseUrl + "/completion";
    }

    public static String getPurchaseUrl() {
        return baseUrl + "/purchase";
    }
}
