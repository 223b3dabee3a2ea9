package app.diff;

public interface ListenerProvider {
    ChangeListener listenerFor(int id);

    /**
     * Callback receiving a list's old and new contents plus per-position arrays.
     */
    interface ChangeListener {
        void onChanged(IntList oldList, IntList newList, int[] positions, boolean[] maps);
    }
}
