/*
 * Maps event classes onto the two old callbacks: no target means dismissed, a chosen or immediate
 * share means completed, and any other event is dropped.
 */
package co.garlador.garlador;

/**
 * Passes share events on to the app's deprecated {@link Garlador.ShareListener}.
 */
@SuppressWarnings("deprecation")
class ShareEventAdapter extends BaseEventListener {
    private final Garlador.ShareListener listener;

    ShareEventAdapter(Garlador.ShareListener listener) {
        this.listener = listener;
    }

    @Override
    void onShareEvent(ShareEvent event) {
        if (event instanceof NoTargetShareEvent) {
            listener.shareDismissed();
        } else if (event instanceof TargetShareEvent || event instanceof ImmediateShareEvent) {
            listener.shareCompleted();
        }
    }
}
