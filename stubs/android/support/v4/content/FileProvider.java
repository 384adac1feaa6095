/*
 * Stand-in for the Android support library class android.support.v4.content.FileProvider, whose
 * place it takes. Written from the project's calls (getUriForFile, and the filepaths XML that the
 * provider's android.support.FILE_PROVIDER_PATHS meta-data names): it gives a content:// Uri to a
 * file inside one of the shared folders and opens that file for whoever was granted the Uri.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

	/**
	 * Shared folder by name, read from the provider's paths XML.
	 */
	private static Map<String, File> readRoots(final Context context, final String authority) {
		final ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
		final XmlResourceParser parser = info == null ? null : info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
		if (parser == null)
			throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data for " + authority);
		final Map<String, File> roots = new HashMap<String, File>();
		try {
			for (int type = parser.next(); type != XmlResourceParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlResourceParser.START_TAG)
					continue;
				// The app shares folders of its cache only (cache-path).
				final String path = parser.getAttributeValue(null, "path");
				if ("cache-path".equals(parser.getName()))
					roots.put(parser.getAttributeValue(null, "name"), (path == null ? context.getCacheDir() : new File(context.getCacheDir(), path)).getCanonicalFile());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to read paths of " + authority, e);
		} finally {
			parser.close();
		}
		return roots;
	}

	/**
	 * The content Uri of file, which must lie in one of the provider's shared folders.
	 */
	public static Uri getUriForFile(final Context context, final String authority, final File file) {
		final String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve " + file, e);
		}
		for (final Map.Entry<String, File> root : readRoots(context, authority).entrySet()) {
			final String rootPath = root.getValue().getPath();
			if (path.startsWith(rootPath + File.separator))
				return new Uri.Builder().scheme("content").authority(authority)
						.encodedPath(Uri.encode(root.getKey()) + '/' + Uri.encode(path.substring(rootPath.length() + 1), "/"))
						.build();
		}
		throw new IllegalArgumentException("Failed to find a shared folder that contains " + path);
	}

	/**
	 * The file a Uri of this provider names; none outside the shared folders.
	 */
	private File getFileForUri(final Uri uri) throws FileNotFoundException {
		final String name = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		final File root = readRoots(getContext(), uri.getAuthority()).get(name);
		if (root == null)
			throw new FileNotFoundException("No shared folder for " + uri);
		try {
			final File file = new File(root, uri.getPath().substring(name.length() + 2)).getCanonicalFile();
			if (!file.getPath().startsWith(root.getPath() + File.separator))
				throw new FileNotFoundException("Outside the shared folder: " + uri);
			return file;
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		throw new UnsupportedOperationException("No external queries");
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException("No external deletes");
	}
}
