/*
 * Contract for decoding a source of type T into a Resource of Z at a requested width and height,
 * guided by Options.
 */
package app.imageload.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

public interface Decoder<T, Z> {
    @Nullable
    Resource<Z> decode(@NonNull T source, int width, int height, @NonNull Options options);

    boolean handles(@NonNull T source, @NonNull Options options);
}
