package tutorial;

/**
 * Told when a tutorial overlay has been closed.
 */
public interface TutorialDismissListener {
    void onDismiss();
}
