package com.elravo.fzmobile.base;

import android.content.Intent;

/**
 * A component that observers can watch and that takes the activity's results.
 */
public interface ObservableComponent<T> {

    void addObserver(T observer);

    void removeObserver(T observer);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
