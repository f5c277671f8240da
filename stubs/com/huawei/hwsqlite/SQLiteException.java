// Stand-in for the vendor SQLite library's exception (com.huawei.hwsqlite).
package com.huawei.hwsqlite;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) {
        super(message);
    }
}
