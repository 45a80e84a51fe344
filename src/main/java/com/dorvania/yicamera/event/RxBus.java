package com.dorvania.yicamera.event;

import rx.subjects.b;
import rx.subjects.c;

public class RxBus {
    private static volatile RxBus instance;
    /**
     * Every posted event goes to every subscriber; observe narrows the stream to one type, so
     * subscribers never see other event kinds.
     */
    private final c<Object, Object> subject = new b<>(rx.subjects.a_2.e());

    public static RxBus getInstance() {
        // Double-checked locking; the volatile field keeps a half-built instance from being seen
        // by another thread.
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
        subject.a(o);
    }

    public <T> rx.a_2<T> observe(Class<T> eventType) {
        return subject.b(eventType);
    }
}
