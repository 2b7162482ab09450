package unnamed;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/** Formats a value by id for joinToString: 15 turns a header entry into a "Name: value" line. */
public final class HexTransform implements Function1<Object, CharSequence> {
    public final int id;

    public HexTransform(int id) {
        this.id = id;
    }

    @Override
    public CharSequence invoke(Object value) {
        Map.Entry entry = (Map.Entry) value;
        return entry.getKey() + ": " + entry.getValue();
    }
}
