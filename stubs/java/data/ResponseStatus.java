package data;

/*
 * Stand-in for the billing SDK's task result status (the SDK is not served): a code (0 = success),
 * its message, and the test-mode flag the task was started with.
 */
public class ResponseStatus {
    private int code = 0;
    private String message = "";
    private boolean testMode = false;

    public ResponseStatus() {
    }

    public void set(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isTestMode() {
        return testMode;
    }
}
