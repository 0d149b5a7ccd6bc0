package com.gu.option;

/**
 * Stand-in for com.gu:option, which the directory chooser needs at run time and which is not
 * served: an optional value with the members the chooser calls.
 */
public class Option<T> {
    private final T mValue;

    private Option(T value) {
        mValue = value;
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    public static <T> Option<T> option(T value) {
        return new Option<>(value);
    }

    public T get() {
        if (mValue == null) {
            throw new java.util.NoSuchElementException("none.get");
        }
        return mValue;
    }

    public void foreach(UnitFunction<? super T> function) {
        if (mValue != null) {
            function.apply(mValue);
        }
    }
}
