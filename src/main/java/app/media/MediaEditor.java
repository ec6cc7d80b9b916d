package app.media;

/**
 * Base of the library's browse nodes.
 */
public abstract class MediaEditor {

    /**
     * Completion of a library or database job; every method is a no-op until overridden.
     */
    public static class EditCallback {
        public void onSuccess() {
        }

        public void onError() {
        }
    }
}
