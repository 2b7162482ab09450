package tv.danmaku.ijk.media.player;

/** Stand-in for ijkplayer's timed-text value (ijkplayer is not served here). */
public final class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
