/*
 * Mirrors ijkplayer's wrapper of the system player, but lets the app's hooks gate or replace
 * several calls and callbacks.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import top.fenvevik.mytv.legacy.net.FastDns;
import top.fenvevik.mytv.legacy.net.LastFrame;
import top.fenvevik.mytv.legacy.net.PlaybackRecovery;
import top.fenvevik.mytv.legacy.net.SwitchGuard;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Stand-in for ijkplayer's wrapper of the system player (ijkplayer is not served here). It hands on
 * to android.media.MediaPlayer and calls the app's playback hooks at the points they name:
 * data source (FastDns), prepare, stop, prepared and completion (SwitchGuard), info
 * (PlaybackRecovery), release (SwitchGuard, LastFrame).
 */
public class AndroidMediaPlayer extends AbstractMediaPlayer {
    private final MediaPlayer player = new MediaPlayer();
    private String dataSource;
    private boolean kept;

    public AndroidMediaPlayer() {
        player.setOnPreparedListener(mp -> {
            // The prepared callback reaches listeners only when SwitchGuard.onPrepared returns
            // true, while ijkplayer passes every one on.
            if (SwitchGuard.onPrepared(mp)) notifyOnPrepared();
        });
        player.setOnCompletionListener(mp -> {
            // A completion that SwitchGuard judges an error is reported as MEDIA_ERROR_UNKNOWN
            // with MEDIA_ERROR_IO, where ijkplayer reports each one as a completion.
            if (SwitchGuard.completionIsError(mp)) notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            else notifyOnCompletion();
        });
        player.setOnBufferingUpdateListener((mp, percent) -> notifyOnBufferingUpdate(percent));
        player.setOnSeekCompleteListener(mp -> notifyOnSeekComplete());
        player.setOnVideoSizeChangedListener((mp, w, h) -> notifyOnVideoSizeChanged(w, h, 1, 1));
        player.setOnErrorListener((mp, what, extra) -> notifyOnError(what, extra));
        player.setOnInfoListener((mp, what, extra) -> {
            PlaybackRecovery.onInfo(what, extra);
            return notifyOnInfo(what, extra);
        });
    }

    public MediaPlayer getInternalMediaPlayer() {
        return player;
    }

    @Override public void setDisplay(SurfaceHolder holder) { player.setDisplay(holder); }
    @Override public void setSurface(Surface surface) { player.setSurface(surface); }

    @Override public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(context, uri, null);
    }

    @Override public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        dataSource = uri.toString();
        FastDns.setPlayerDataSource(player, context, uri, headers);
    }

    @Override public void setDataSource(FileDescriptor fd) throws IOException { player.setDataSource(fd); }

    @Override public void setDataSource(String path) throws IOException {
        dataSource = path;
        player.setDataSource(path);
    }

    @Override public String getDataSource() { return dataSource; }
    @Override public void prepareAsync() { SwitchGuard.prepareAsync(player); }
    @Override public void start() { player.start(); }
    @Override public void stop() { SwitchGuard.stop(player); }
    @Override public void pause() { player.pause(); }
    @Override public void reset() { player.reset(); }

    @Override public void release() {
        // A player kept once by LastFrame is released for real the next time.
        if (!kept && LastFrame.recycle(this)) {
            kept = true;
            return;
        }
        SwitchGuard.onRelease(player);
        player.release();
    }

    @Override public void seekTo(long msec) { player.seekTo((int) msec); }
    @Override public void setAudioStreamType(int streamType) { player.setAudioStreamType(streamType); }
    @Override public void setKeepInBackground(boolean keep) { }
    @Override public void setLogEnabled(boolean enable) { }
    @Override public void setLooping(boolean looping) { player.setLooping(looping); }
    @Override public void setScreenOnWhilePlaying(boolean screenOn) { player.setScreenOnWhilePlaying(screenOn); }
    @Override public void setVolume(float left, float right) { player.setVolume(left, right); }
    @Override public void setWakeMode(Context context, int mode) { player.setWakeMode(context, mode); }
    @Override public int getAudioSessionId() { return player.getAudioSessionId(); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public long getDuration() { return player.getDuration(); }

    @Override public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        info.mMediaPlayerName = "android";
        return info;
    }

    @Override public ITrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        ITrackInfo[] out = new ITrackInfo[tracks.length];
        // Each entry carries only the track type, while ijkplayer's track objects also give
        // language and format.
        for (int i = 0; i < tracks.length; i++) {
            int type = tracks[i].getTrackType();
            out[i] = () -> type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? ITrackInfo.MEDIA_TRACK_TYPE_AUDIO
                    : type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO ? ITrackInfo.MEDIA_TRACK_TYPE_VIDEO
                    : ITrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
        }
        return out;
    }

    @Override public int getVideoWidth() { return player.getVideoWidth(); }
    @Override public int getVideoHeight() { return player.getVideoHeight(); }
    @Override public int getVideoSarNum() { return 1; }
    @Override public int getVideoSarDen() { return 1; }
    @Override public boolean isLooping() { return player.isLooping(); }
    @Override public boolean isPlayable() { return true; }
    @Override public boolean isPlaying() { return player.isPlaying(); }
}
