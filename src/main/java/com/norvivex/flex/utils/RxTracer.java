/*
 * Debugging helpers for RxJava 2 streams. RxTracer is an operator for lift that records the call
 * stack when it is constructed and, when an error passes through, puts that recorded stack in
 * front of the error's own trace, so the printed trace also shows where the chain was built.
 * ThrowableLogger does the same inside an error consumer and then prints the trace.
 * LoggerTransformer, applied with compose, logs the lifecycle events of an Observable, Single or
 * Maybe under a given tag.
 */
package com.norvivex.flex.utils;

import android.os.Looper;
import android.util.Log;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableOperator;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Prepends the stack trace captured at creation to errors passing through.
 */
public class RxTracer<T> implements ObservableOperator<T, T> {

    public static final String TAG = "RxTracer";

    /**
     * The stack is captured here, so call this where the chain is assembled, e.g.
     * observable.lift(RxTracer.traceOnError()).
     */
    public static <T> RxTracer<T> traceOnError() {
        return new RxTracer<>();
    }

    public static Consumer<Throwable> onErrorLogger() {
        return new ThrowableLogger();
    }

    public static <R> LoggerTransformer<R> log(String tag, String msg) {
        return new LoggerTransformer<>(tag, msg);
    }


    /**
     * Captured once per instance, so an instance reused across chains reports where it was
     * created, not each place it is used.
     */
    public final StackTraceElement[] trace;

    public RxTracer() {
        trace = new Throwable().getStackTrace();
    }

    @Override
    public Observer<? super T> apply(final Observer<? super T> f) {
        // Every signal is forwarded unchanged except onError, which lengthens the throwable's
        // trace first.
        return new Observer<T>() {
            @Override
            public void onSubscribe(Disposable d) {
                f.onSubscribe(d);
            }

            @Override
            public void onNext(T t) {
                f.onNext(t);
            }

            @Override
            public void onError(Throwable e) {
                // The throwable is modified in place, so every holder of the same instance sees
                // the longer trace, and it grows again at each RxTracer the error passes.
                addStackTrace(e, trace);
                f.onError(e);
            }

            @Override
            public void onComplete() {
                f.onComplete();
            }
        };
    }

    // ##################################
    // ######## STACKTRACE STUFF  #######
    // ##################################

    public static void addStackTrace(Throwable throwable, StackTraceElement[] trace) {
        // The recorded trace goes first, then the throwable's own; e.g. 3 recorded frames plus 5
        // own frames give an 8-frame trace that starts with the recorded ones. A null throwable or
        // null trace raises NullPointerException, which is swallowed so the error keeps flowing
        // unchanged.
        try {
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            StackTraceElement[] output = new StackTraceElement[trace.length + stackTrace.length];
            System.arraycopy(trace, 0, output, 0, trace.length);
            System.arraycopy(stackTrace, 0, output, trace.length, stackTrace.length);
            throwable.setStackTrace(output);
        } catch (NullPointerException e) {
            // ignored
        }
    }

    // ##################################
    // ######## THROWABLE LOGGER  #######
    // ##################################

    public static class ThrowableLogger implements Consumer<Throwable> {

        /**
         * Recorded when the logger is created, typically at the subscribe call that receives it.
         */
        public final StackTraceElement[] trace;

        public ThrowableLogger() {
            trace = new Throwable().getStackTrace();
        }

        @Override
        public void accept(@NonNull Throwable e) throws Exception {
            RxTracer.addStackTrace(e, trace);
            // Prints to the standard error stream; the throwable is not rethrown.
            e.printStackTrace();
        }
    }

    // ##################################
    // ########   DO-ON-ALL     #########
    // ##################################

    public static class LoggerTransformer<R>
            implements ObservableTransformer<R, R>, SingleTransformer<R, R>, MaybeTransformer<R, R> {
        public String tag;
        public String msg;

        public LoggerTransformer(String tag, String msg) {
            this.tag = tag;
            this.msg = msg;
        }

        @Override
        public ObservableSource<R> apply(final Observable<R> upstream) {
            // Each line is msg, then the identity hash of upstream to tell instances apart, then
            // the current thread's Looper (null on threads without one), then the event; msg is
            // joined to the hash with no separator.
            return upstream.doOnNext(r ->
                    Log.d(tag, msg + System.identityHashCode(upstream) + Looper.myLooper()
                            + " onNext:" + r))
                    .doOnError(throwable ->
                            Log.d(tag, msg + System.identityHashCode(upstream) + Looper.myLooper()
                                    + " onError:" + throwable))
                    .doOnComplete(() ->
                            Log.d(tag, msg + System.identityHashCode(upstream) + Looper.myLooper()
                                    + " onComplete:"))
                    .doOnSubscribe(d ->
                            Log.d(tag, msg + System.identityHashCode(upstream) + Looper.myLooper()
                                    + " onSubscribe:" + d))
                    .doOnTerminate(() ->
                            Log.d(tag, msg + System.identityHashCode(upstream) + Looper.myLooper()
                                    + " doOnTerminate:"))
                    .doOnDispose(() ->
                            Log.d(tag, msg + System.identityHashCode(upstream) + Looper.myLooper()
                                    + " doOnDispose:"));
        }

        @Override
        public SingleSource<R> apply(Single<R> upstream) {
            // doOnEvent fires on both success and error, with r null on error, so an error is
            // logged twice: here and by doOnError. Unlike the Observable version, these lines omit
            // the Looper.
            return upstream.doOnEvent((r, throwable) ->
                    Log.d(tag, msg + System.identityHashCode(upstream)
                            + " doOnEvent:" + r))
                    .doOnError(throwable ->
                            Log.d(tag, msg + System.identityHashCode(upstream)
                                    + " onError:" + throwable))
                    .doOnSubscribe(d ->
                            Log.d(tag, msg + System.identityHashCode(upstream)
                                    + " onSubscribe:" + d))
                    .doOnDispose(() ->
                            Log.d(tag, msg + System.identityHashCode(upstream)
                                    + " doOnDispose:"));
        }

        @Override
        public MaybeSource<R> apply(Maybe<R> upstream) {
            // Same as the Single version, except that doOnEvent also fires when the Maybe
            // completes empty, logging r as null.
            return upstream.doOnEvent((r, throwable) ->
                    Log.d(tag, msg + System.identityHashCode(upstream)
                            + " doOnEvent:" + r))
                    .doOnError(throwable ->
                            Log.d(tag, msg + System.identityHashCode(upstream)
                                    + " onError:" + throwable))
                    .doOnSubscribe(d ->
                            Log.d(tag, msg + System.identityHashCode(upstream)
                                    + " onSubscribe:" + d))
                    .doOnDispose(() ->
                            Log.d(tag, msg + System.identityHashCode(upstream)
                                    + " doOnDispose:"));
        }
    }

}
