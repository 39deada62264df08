package ir.tapsell.tapselldevelopersdk;

/**
 * Where the Unity side listens for the answers of this plug-in.
 */
public class UnityBridgeConstants {
    /**
     * Unity matches these names exactly, as in "DeveloperCta.OnSuggestions".
     */
    public static final String gameObjectName = "DeveloperCta";
    public static final String callbackMethodName = "OnSuggestions";
}
