/*
 * Process-wide event bus: one lazily created instance wraps a serialized publish subject, so any
 * thread may post, and observe yields only posted objects of the given class, from subscription
 * onward.
 */
package com.dorvania.yicamera.event;

import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class RxBus {
    private static volatile RxBus instance;
    private final Subject<Object, Object> subject = new SerializedSubject<>(rx.subjects.PublishSubject.create());

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object o) {
        subject.onNext(o);
    }

    public <T> rx.Observable<T> observe(Class<T> eventType) {
        return subject.ofType(eventType);
    }
}
