// Stand-in for the support library's document file (obfuscated names as StorageHelper calls them):
// a document in a granted tree. a() is its Uri, b(name) the child of that name or null, a(name) a
// new folder, a(mime, name) a new file, c() deletes it.
package android.support.v4.c;

import android.net.Uri;

public abstract class a {

	public abstract Uri a();

	public abstract a b(String name);

	public abstract a a(String name);

	public abstract a a(String mimeType, String name);

	public abstract boolean c();
}
