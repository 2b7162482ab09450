package unnamed;

/** One play request: the address being resolved and the Player request it belongs to. */
public final class PlayRequest {
    public Object url;
    public int requestId;
}
