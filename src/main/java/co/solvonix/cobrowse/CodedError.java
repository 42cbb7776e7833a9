/*
 * An Error that carries a numeric code; because it extends Error, catch (Exception) blocks do not
 * catch it.
 */
package co.solvonix.cobrowse;

import androidx.annotation.NonNull;

public final class CodedError extends Error {
    public final int code;

    public CodedError(int code, String message) {
        super(message);
        this.code = code;
    }

    @NonNull
    @Override
    public final String toString() {
        // Example output: CodedError{code=3, message=text}.
        return "CodedError{" +
                "code=" + code +
                ", message=" + this.getMessage() +
                '}';
    }
}
