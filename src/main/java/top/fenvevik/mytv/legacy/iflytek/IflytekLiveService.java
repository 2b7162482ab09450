package top.fenvevik.mytv.legacy.iflytek;

import java.util.ArrayList;
import java.util.List;

/**
 * The iFlytek assistant's side of the main screen: the channel names offered to it for recognition,
 * and the listener its commands reach (through TvLiveTask on the main thread).
 */
public final class IflytekLiveService {
    public final IflytekLiveReceiver.OnChannelSwitchListener listener;
    public List<String> channelNames = new ArrayList<>();

    public IflytekLiveService(IflytekLiveReceiver.OnChannelSwitchListener listener) {
        this.listener = listener;
    }

    public void uploadChannels(List<String> names) {
        channelNames = new ArrayList<>(names);
    }

    /** The assistant's commands as TvLiveTask runs them. */
    public static final class TvLiveListener {
        private TvLiveListener() {}

        public static void onOpen(IflytekLiveService service) {
            service.listener.onOpen();
        }

        public static void onPrevChannel(IflytekLiveService service) {
            service.listener.onPrevChannel();
        }

        public static void onNextChannel(IflytekLiveService service) {
            service.listener.onNextChannel();
        }
    }
}
