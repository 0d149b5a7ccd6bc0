package com.gu.option;

/**
 * Stand-in for com.gu:option's UnitFunction (not served): a function whose result is ignored.
 */
public interface UnitFunction<T> {
    void apply(T value);
}
