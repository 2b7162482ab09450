package unnamed;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/** Turns a header entry into a "Name: value" line for joinToString. */
public final class HeaderLineFormat implements Function1<Object, CharSequence> {
    @Override
    public CharSequence invoke(Object value) {
        Map.Entry entry = (Map.Entry) value;
        return entry.getKey() + ": " + entry.getValue();
    }
}
