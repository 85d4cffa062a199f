// Stand-in for Amazon GameCircle's ErrorCode.
package com.amazon.ags.api;

public enum ErrorCode {
    NONE, DATA_VALIDATION_ERROR, UNRECOVERABLE
}
