package com.elravo.fzmobile.fzview.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of observers; an observer may remove itself while the list is walked.
 */
public class Observable<T> {

    private final List<T> observers = new CopyOnWriteArrayList<T>();

    public void addObserver(T observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(T observer) {
        observers.remove(observer);
    }

    public List<T> getObservers() {
        return observers;
    }
}
