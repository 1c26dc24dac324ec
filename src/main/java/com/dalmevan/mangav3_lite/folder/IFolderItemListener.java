/*
 * Callbacks a folder browser uses to report unreadable and clicked files.
 */
package com.dalmevan.mangav3_lite.folder;

import java.io.File;

public interface IFolderItemListener {
    void OnCannotFileRead(File file);
    void OnFileClicked(File file);
}
