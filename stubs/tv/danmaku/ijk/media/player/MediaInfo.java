package tv.danmaku.ijk.media.player;

/** Stand-in for ijkplayer's media description (ijkplayer is not served here). */
public final class MediaInfo {
    public String mMediaPlayerName;
}
