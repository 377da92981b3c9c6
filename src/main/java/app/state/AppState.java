package app.state;

/**
 * Process-wide state of the app.
 */
public class AppState {

    /**
     * Set once the Application has set up the database; sign-in waits for it before the main
     * screen opens.
     */
    public static boolean initialized;

    /**
     * Outcome of a call, as the server's dial_status and the device's call log report it.
     */
    public enum CallStatus {
        ANSWER,
        NOANSWER
    }
}
