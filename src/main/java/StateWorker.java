/**
 * Mutable holder of a byte state, a title, a message and a ready flag. run sets state to 0x04,
 * then immediately to 0x01 from initialState, and sets ready; resetReady sets ready to false.
 */
final public class StateWorker implements Runnable {

    private byte state = 0x00;

    private String title;

    private String message;

    private boolean ready;

    private byte initialState() {
        return 0x01;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setState(final byte state) {
        this.state = state;
    }

    public final byte getState() {
        return state;
    }

    public final void resetReady(boolean ready) {
        this.ready = false;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void run() {
        state = 0x04;
        state = initialState();
        ready = true;
    }

}
