/*
 * Stand-in for androidx.datastore:datastore-rxjava2 (no version of it is served): a data store that holds one value,
 * hands it out as a Flowable and applies each update at once, in order, writing it through the given writer.
 * Only the members that AppConfig calls.
 */
package androidx.datastore.rxjava2;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.processors.BehaviorProcessor;

public class RxDataStore<T> {
    private final BehaviorProcessor<T> data;
    private final Consumer<T> writer;

    public RxDataStore(T initial, Consumer<T> writer) {
        this.data = BehaviorProcessor.createDefault(initial);
        this.writer = writer;
    }

    public Flowable<T> data() {
        return data.onBackpressureLatest();
    }

    public synchronized Single<T> updateDataAsync(Function<T, Single<T>> transform) {
        try {
            T value = transform.apply(data.getValue()).blockingGet();
            writer.accept(value);
            data.onNext(value);
            return Single.just(value);
        } catch (Exception e) {
            return Single.error(e);
        }
    }
}
