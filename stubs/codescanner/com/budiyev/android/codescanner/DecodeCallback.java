/*
 * Stand-in for the code scanner library, which no registry serves (see CodeScanner).
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/** Receives each code that CodeScanner decodes. */
public interface DecodeCallback {
    void onDecoded(Result result);
}
