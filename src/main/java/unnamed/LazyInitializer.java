package unnamed;

import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;

/** Builds a lazily created value by id: 2 is Player's worker pool for address resolution. */
public final class LazyInitializer implements Function0<Object> {
    public final int id;

    public LazyInitializer(int id) {
        this.id = id;
    }

    @Override
    public Object invoke() {
        return Executors.newCachedThreadPool();
    }
}
