package app.diff;

public interface ListenerProvider {
    ChangeListener listenerFor(int size);

    /**
     * Callback receiving a list's previous and current entries, the ids they stand for and the
     * flags to mark.
     */
    interface ChangeListener {
        void onChanged(IntList previous, IntList current, int[] ids, boolean[] marked);
    }
}
