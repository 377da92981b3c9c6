package app.imageload.core;

import androidx.annotation.Nullable;

import java.io.IOException;

public final class HttpException extends IOException {
    private final int statusCode;

    public HttpException(String the) {
        this(the, -1);
    }

    public HttpException(String the, int i2) {
        this(the, i2, null);
    }

    public HttpException(String the, int i2, @Nullable Throwable e2) {
        super(the, e2);
        this.statusCode = i2;
    }

    public HttpException(int i2) {
        this("Http request failed with status code: " + i2, i2);
    }
}
