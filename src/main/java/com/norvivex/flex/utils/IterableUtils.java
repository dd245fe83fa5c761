/*
 * Small helpers: a foreach that passes each element of an Iterable to a callback, and a
 * varargs-to-Observable helper that emits only the non-null arguments, in argument order.
 */
package com.norvivex.flex.utils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.ArrayDeque;

public class IterableUtils {

    public static <T> void foreach(Iterable<T> iterable, Consumer<? super T> consumer) {
        for (T i : iterable) {
            consumer.accept(i);
        }
    }

    /**
     * With no arguments, or only nulls, the Observable completes without emitting; for example (a,
     * null, b) emits a, then b.
     */
    @SafeVarargs
    public static <T> ObservableSource<? extends T> notNullArray(T... t) {
        if (t.length == 0) { // if empty
            return Observable.empty();
        } else if (t.length == 1) { // if single
            if (t[0] == null) {
                return Observable.empty();
            }
            return Observable.just(t[0]);
        } else { // if multiple
            ArrayDeque<T> array = new ArrayDeque<>();
            for (T i : t) {
                if (i != null) {
                    array.add(i);
                }
            }
            return Observable.fromIterable(array);
        }
    }

    public interface Consumer<T> {
        void accept(T t);
    }

}
