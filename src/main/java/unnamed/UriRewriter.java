/*
 * Maps one playlist line at a time against base, the playlist's own address. Tag lines keep their
 * text, with each URI attribute resolved, and any other non-blank line is resolved as a whole.
 */
package unnamed;

import java.net.URL;

import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;

/** Rewrites one playlist line: URI="..." attributes of tags and segment lines become absolute. */
public final class UriRewriter implements Function1<String, CharSequence> {
    public final Regex pattern;
    public final Player player;
    public final URL base;

    public UriRewriter(Regex pattern, Player player, URL base) {
        this.pattern = pattern;
        this.player = player;
        this.base = base;
    }

    @Override
    public CharSequence invoke(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return line;
        if (trimmed.startsWith("#")) {
            return pattern.replace(line, match ->
                    "URI=\"" + Player.resolvePlaylistUri(match.getGroupValues().get(1), base) + "\"");
        }
        // Segment lines come back trimmed, while blank lines keep their original whitespace.
        return Player.resolvePlaylistUri(trimmed, base);
    }
}
