package stub.onekey;

/**
 * Stand-in of the carrier one-key sign-in service, written for this project (the service can't
 * be had here). It answers at once, on the caller's thread, that one-key sign-in is unavailable;
 * only a test that sets a token with {@link #setTokenForTest} gets that token handed out.
 */
public final class OneKeyLogin {
    public static final int CODE_UNAVAILABLE = 1001;
    public static final String MSG_UNAVAILABLE = "一键登录不可用";

    private static volatile String testToken;

    private OneKeyLogin() {
    }

    public interface Listener {
        void onSuccess(String token);

        void onFailure(int code, String msg);
    }

    /** For tests only: the token the service hands out from now on, or null for none. */
    public static void setTokenForTest(String token) {
        testToken = token;
    }

    /** Prepares a sign-in; on success the token is the one the next sign-in hands out. */
    public static void prefetch(Listener listener) {
        answer(listener);
    }

    /** Signs in with the phone's number. */
    public static void onePass(Listener listener) {
        answer(listener);
    }

    private static void answer(Listener listener) {
        String token = testToken;
        if (token == null) {
            listener.onFailure(CODE_UNAVAILABLE, MSG_UNAVAILABLE);
        } else {
            listener.onSuccess(token);
        }
    }
}
