/*
 * Receives whether the file was deleted; false also covers a file that was not there.
 */
package com.zenraria.sholawatnabi;

public interface DeleteFileCallback {
    void onResult(boolean result);
}
