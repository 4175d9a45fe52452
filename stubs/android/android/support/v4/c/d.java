// Stand-in for the support library's tree document file, working over DocumentsContract.
package android.support.v4.c;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

public class d extends a {

	private final Context context;
	private final Uri uri;

	public d(a parent, Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	@Override
	public Uri a() {
		return uri;
	}

	@Override
	public a b(String name) {
		Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
		Cursor c = null;
		try {
			c = context.getContentResolver().query(children,
					new String[] { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME }, null, null, null);
			while (c != null && c.moveToNext()) {
				if (name.equals(c.getString(1))) {
					return new d(this, context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)));
				}
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	@Override
	public a a(String name) {
		return a(Document.MIME_TYPE_DIR, name);
	}

	@Override
	public a a(String mimeType, String name) {
		try {
			Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, name);
			return created == null ? null : new d(this, context, created);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean c() {
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			return false;
		}
	}
}
