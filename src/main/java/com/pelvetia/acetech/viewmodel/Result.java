/*
 * Two-case outcome type: the private constructor lets only the nested Success and Failure extend
 * it. Each case compares by value, using the null-safe Intrinsics.areEqual on its one field, and
 * hashes that field, with 0 for null.
 */
package com.pelvetia.acetech.viewmodel;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

/**
 * Outcome of an operation: either {@link Success} with data or {@link Failure} with an exception.
 */
public abstract class Result<R> {

    private Result() {
    }

    public static final class Success<T> extends com.pelvetia.acetech.viewmodel.Result<T> {
        private final T data;

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof com.pelvetia.acetech.viewmodel.Result.Success) {
                    com.pelvetia.acetech.viewmodel.Result.Success that = (com.pelvetia.acetech.viewmodel.Result.Success) other;
                    // Two Success values with equal data, or both null, are equal; the type
                    // parameter is not compared.
                    if (Intrinsics.areEqual(this.data, that.data)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            T value = this.data;
            return value != null ? value.hashCode() : 0;
        }

        @NonNull
        @Override
        public String toString() {
            return "Success(data=" + this.data + ")";
        }

        /**
         * data may be null; equals and hashCode handle that case.
         */
        public Success(T data) {
            super();
            this.data = data;
        }
    }

    public static final class Failure<T> extends com.pelvetia.acetech.viewmodel.Result<T> {
        private final Exception exception;

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof com.pelvetia.acetech.viewmodel.Result.Failure) {
                    com.pelvetia.acetech.viewmodel.Result.Failure that = (com.pelvetia.acetech.viewmodel.Result.Failure) other;
                    // Exception does not override equals, so two Failures are equal only when they
                    // hold the same exception object.
                    if (Intrinsics.areEqual(this.exception, that.exception)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            Exception value = this.exception;
            return value != null ? value.hashCode() : 0;
        }

        @NonNull
        @Override
        public String toString() {
            // Prints as Error rather than Failure.
            return "Error(exception=" + this.exception + ")";
        }

        public Failure(@NonNull Exception exception) {
            super();
            // A null exception is rejected here with a runtime exception before the field is set,
            // so exception is never null.
            Intrinsics.checkNotNullParameter(exception,"exception");
            this.exception = exception;
        }
    }


}
