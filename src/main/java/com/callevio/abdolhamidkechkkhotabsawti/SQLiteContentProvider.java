/*
 * Abstract content provider base holding a per-thread Boolean flag, so each thread sees its own
 * value.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
