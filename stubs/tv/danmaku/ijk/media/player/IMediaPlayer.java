/*
 * Declares a subset of ijkplayer's player interface, which has more constants and listeners; the
 * two rendering-start codes match the library's values.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/** Stand-in for ijkplayer's player interface (ijkplayer is not served here): the members this app calls. */
public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_AUDIO_RENDERING_START = 10002;

    void setDisplay(SurfaceHolder holder);
    void setSurface(Surface surface);
    void setDataSource(Context context, Uri uri) throws IOException;
    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;
    void setDataSource(FileDescriptor fd) throws IOException;
    void setDataSource(String path) throws IOException;
    String getDataSource();
    void prepareAsync();
    void start();
    void stop();
    void pause();
    void reset();
    void release();
    void seekTo(long msec);
    void setAudioStreamType(int streamType);
    void setKeepInBackground(boolean keep);
    void setLogEnabled(boolean enable);
    void setLooping(boolean looping);
    void setScreenOnWhilePlaying(boolean screenOn);
    void setVolume(float left, float right);
    void setWakeMode(Context context, int mode);
    int getAudioSessionId();
    long getCurrentPosition();
    long getDuration();
    MediaInfo getMediaInfo();
    ITrackInfo[] getTrackInfo();
    int getVideoWidth();
    int getVideoHeight();
    int getVideoSarNum();
    int getVideoSarDen();
    boolean isLooping();
    boolean isPlayable();
    boolean isPlaying();

    void setOnPreparedListener(OnPreparedListener listener);
    void setOnCompletionListener(OnCompletionListener listener);
    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
    void setOnSeekCompleteListener(OnSeekCompleteListener listener);
    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
    void setOnErrorListener(OnErrorListener listener);
    void setOnInfoListener(OnInfoListener listener);
    void setOnTimedTextListener(OnTimedTextListener listener);

    interface OnPreparedListener { void onPrepared(IMediaPlayer mp); }
    interface OnCompletionListener { void onCompletion(IMediaPlayer mp); }
    interface OnBufferingUpdateListener { void onBufferingUpdate(IMediaPlayer mp, int percent); }
    interface OnSeekCompleteListener { void onSeekComplete(IMediaPlayer mp); }
    interface OnVideoSizeChangedListener { void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen); }
    interface OnErrorListener { boolean onError(IMediaPlayer mp, int what, int extra); }
    interface OnInfoListener { boolean onInfo(IMediaPlayer mp, int what, int extra); }
    interface OnTimedTextListener { void onTimedText(IMediaPlayer mp, IjkTimedText text); }
}
