/*
 * Runnable that passes the stored service to one of three static methods of
 * IflytekLiveService.TvLiveListener: id 0 calls onOpen, id 1 calls onPrevChannel, and any other
 * id, including negatives, calls onNextChannel.
 */
package top.fenvevik.mytv.legacy.iflytek;

public final class TvLiveTask implements Runnable {
    public final int id;
    public final IflytekLiveService service;

    public TvLiveTask(IflytekLiveService service, int id) {
        this.id = id;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                IflytekLiveService.TvLiveListener.onOpen(this.service);
                return;
            case 1:
                IflytekLiveService.TvLiveListener.onPrevChannel(this.service);
                return;
            default:
                IflytekLiveService.TvLiveListener.onNextChannel(this.service);
                return;
        }
    }
}
