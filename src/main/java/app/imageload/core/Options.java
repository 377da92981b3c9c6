/*
 * Ordered map from Option to value that serves as a Glide Key. The updateDiskCacheKey method sends
 * every explicitly set value through its option's updater, and get falls back to the option's
 * default. Equality and hash come from the map contents, so two Options with the same entries act
 * as the same key.
 */
package app.imageload.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public final class Options implements Key {
    /**
     * This map caches its hash code, which keeps hashCode cheap when Options itself is hashed
     * again and again.
     */
    private final androidx.collection.SimpleArrayMap<Option<?>, Object> values = new com.bumptech.glide.util.CachedHashCodeArrayMap<>();

    private static <T> void updateValue(@NonNull Option<T> option, @NonNull Object value, @NonNull MessageDigest messageDigest) {
        // The generic helper restores the option's type parameter for the cast. The value was
        // stored through set with the same T.
        option.updateDigest((T) value, messageDigest);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Only values stored through set or putAll reach the digest. Defaults never do.
        for (int i = 0; i < this.values.size(); i++) {
            updateValue(this.values.keyAt(i), this.values.valueAt(i), messageDigest);
        }
    }

    // Falls back to the option's own default when no value was set.
    @Nullable
    public <T> T get(@NonNull Option<T> option) {
        return (T) (this.values.containsKey(option) ? this.values.get(option) : option.getValue());
    }

    public void putAll(@NonNull Options options) {
        // Entries from the other Options overwrite entries here that have the same key.
        this.values.putAll(options.values);
    }

    @NonNull
    public <T> Options set(@NonNull Option<T> option, @NonNull T value) {
        this.values.put(option, value);
        // Returns this so calls to set can be chained.
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Options) {
            return this.values.equals(((Options) obj).values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{values=" + this.values + "}";
    }
}
