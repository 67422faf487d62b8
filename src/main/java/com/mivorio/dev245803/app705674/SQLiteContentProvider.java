/*
 * Abstract base ContentProvider with one per-thread flag, so each thread sees its own value.
 */
package com.mivorio.dev245803.app705674;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
