package unnamed;

/**
 * Immutable notification payload for LoginManager observers.
 */
public final class LoginEvent {

    private final int state; // 1 after replacing an account, 2 after the first login, 3 when login failed

    private final Account account;

    public LoginEvent(int state, Account account) {
        this.state = state;
        this.account = account;
    }

    public int getState() {
        return state;
    }
}
