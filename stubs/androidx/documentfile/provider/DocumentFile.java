// Small working replacement for AndroidX DocumentFile (androidx.documentfile:documentfile), which no
// registry here serves: it works on the folder that a file: tree Uri names, and the documents it
// hands out carry file: Uris, so that ContentResolver opens the real files. Only the members that
// PrivateDataManager calls are here.
package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.io.IOException;

public class DocumentFile {
    private final File file;

    private DocumentFile(File file) {
        this.file = file;
    }

    /** Returns null for a Uri that is not a file: Uri. */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if (!"file".equals(treeUri.getScheme()) || treeUri.getPath() == null) {
            return null;
        }
        return new DocumentFile(new File(treeUri.getPath()));
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public String getName() {
        return file.getName();
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    public DocumentFile findFile(String displayName) {
        for (DocumentFile child : listFiles()) {
            if (displayName.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public DocumentFile createDirectory(String displayName) {
        File dir = new File(file, displayName);
        return dir.mkdir() ? new DocumentFile(dir) : null;
    }

    /** Returns null where the name is taken or the file can't be made. */
    public DocumentFile createFile(String mimeType, String displayName) {
        File out = new File(file, displayName);
        try {
            return out.createNewFile() ? new DocumentFile(out) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public boolean delete() {
        return deleteTree(file);
    }

    public DocumentFile[] listFiles() {
        File[] children = file.listFiles();
        if (children == null) {
            return new DocumentFile[0];
        }
        DocumentFile[] out = new DocumentFile[children.length];
        for (int i = 0; i < children.length; i++) {
            out[i] = new DocumentFile(children[i]);
        }
        return out;
    }

    private static boolean deleteTree(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return target.delete();
    }
}
