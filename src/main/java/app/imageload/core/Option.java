/*
 * A named, typed option that holds a default value and an Updater, which writes a value into a
 * MessageDigest so that option values can feed a cache key. Identity rests on the key string
 * alone: equals and hashCode ignore the default and the updater, so two options with the same key
 * collide in a map. The empty and defaultOf factories share a no-op updater, so their values leave
 * the digest unchanged.
 */
package app.imageload.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public final class Option<T> {
    private static final Updater<Object> EMPTY_UPDATER = new Updater<Object>() {
        @Override
        public void update(@NonNull byte[] keyBytes, @NonNull Object value, @NonNull MessageDigest messageDigest) {
        }
    };
    /**
     * Filled lazily by getKeyBytes and volatile so other threads see the written array; two
     * threads racing only encode the same bytes twice.
     */
    private volatile byte[] keyBytes;
    private final String key;
    private final T value;
    private final Updater<T> updater;

    public interface Updater<T> {
        void update(@NonNull byte[] keyBytes, @NonNull T value, @NonNull MessageDigest messageDigest);
    }

    private Option(@NonNull String key, @Nullable T value, @NonNull Updater<T> updater) {
        // Rejects an empty key. The checked string is returned and stored.
        this.key = com.bumptech.glide.util.Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = com.bumptech.glide.util.Preconditions.checkNotNull(updater);
    }

    @NonNull
    public static <T> Option<T> of(@NonNull String key, @Nullable T defaultValue, @NonNull Updater<T> updater) {
        return new Option<>(key, defaultValue, updater);
    }

    @NonNull
    private static <T> Updater<T> emptyUpdater() {
        // The unchecked cast cannot fail at use, because the shared updater never reads its value.
        return (Updater<T>) EMPTY_UPDATER;
    }

    // The key's bytes are computed once and cached.
    @NonNull
    private byte[] getKeyBytes() {
        if (this.keyBytes == null) {
            this.keyBytes = this.key.getBytes(Key.CHARSET);
        }
        return this.keyBytes;
    }

    @NonNull
    public static <T> Option<T> empty(@NonNull String key) {
        return new Option<>(key, null, emptyUpdater());
    }

    @NonNull
    public static <T> Option<T> defaultOf(@NonNull String key, @NonNull T defaultValue) {
        return new Option<>(key, defaultValue, emptyUpdater());
    }

    @Nullable
    public T getValue() {
        return this.value;
    }

    public void updateDigest(@NonNull T value, @NonNull MessageDigest messageDigest) {
        // Hands over the encoded key so an updater can hash the key and the value together.
        this.updater.update(getKeyBytes(), value, messageDigest);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Option) {
            return this.key.equals(((Option) obj).key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{key='" + this.key + "'}";
    }
}
