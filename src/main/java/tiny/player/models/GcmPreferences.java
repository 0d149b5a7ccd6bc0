/*
 * Holds two string keys naming registration-state flags.
 */
package tiny.player.models;

public class GcmPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
