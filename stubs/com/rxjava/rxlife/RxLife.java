// Stand-in for RxLife (com.github.liujingxing.rxlife, rxlife-rxjava3, JitPack only):
// observable.to(RxLife.to(owner)).subscribe(...) ends the subscription when the owner is destroyed.
package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.core.ObservableConverter;

public final class RxLife {

    public static <T> ObservableConverter<T, ObservableLife<T>> to(LifecycleOwner owner) {
        return upstream -> new ObservableLife<>(upstream, owner);
    }
}
