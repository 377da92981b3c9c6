/*
 * IOException that carries an HTTP status code along with its message. The constructors chain down
 * to the three-argument one, and -1 stands for an unknown status.
 */
package app.imageload.core;

import androidx.annotation.Nullable;

import java.io.IOException;

public final class HttpException extends IOException {
    private final int statusCode;

    public HttpException(String message) {
        this(message, -1);
    }

    public HttpException(String message, int statusCode) {
        this(message, statusCode, null);
    }

    public HttpException(String message, int statusCode, @Nullable Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public HttpException(int statusCode) {
        // Builds the message from the code, so 404 yields "Http request failed with status code:
        // 404".
        this("Http request failed with status code: " + statusCode, statusCode);
    }
}
