package unnamed;

import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;

/** Builds Player's worker pool for address resolution on first use. */
public final class LazyInitializer implements Function0<Object> {
    @Override
    public Object invoke() {
        return Executors.newCachedThreadPool();
    }
}
