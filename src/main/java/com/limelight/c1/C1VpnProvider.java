/*
 * A read-only ContentProvider that lets other apps open the .ovpn file kept in the cache "vpn"
 * folder through a content URI. uriFor builds that URI. openFile and query both resolve it through
 * fileFor, the write methods do nothing, and getType returns the OpenVPN profile MIME type for
 * every URI.
 */
package com.limelight.c1;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** เสิร์ฟไฟล์ .ovpn จาก cacheDir/vpn แบบอ่านอย่างเดียว ให้แอป VPN ภายนอกนำเข้า */
public class C1VpnProvider extends ContentProvider {

    public static final String FILE_NAME = "c1-vpn.ovpn";
    public static final String MIME = "application/x-openvpn-profile";

    public static Uri uriFor(Context ctx) {
        // The authority is the package name plus ".c1vpn", which has to match the authority this
        // provider is registered under for the URI to resolve.
        return Uri.parse("content://" + ctx.getPackageName() + ".c1vpn/" + FILE_NAME);
    }

    /** เสิร์ฟเฉพาะไฟล์ใน cacheDir/vpn */
    private File fileFor(Uri uri) {
        String name = uri.getLastPathSegment();
        // กัน path traversal
        if (name == null || name.contains("..") || name.contains("/")) return null;
        return new File(new File(getContext().getCacheDir(), "vpn"), name);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return MIME; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        // The requested mode is ignored, and the file is always opened read-only.
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        File f = fileFor(uri);
        if (f == null || !f.exists()) return null;
        // _display_name and _size are the columns receiving apps query to learn the file's name
        // and length. A missing file yields a null cursor instead.
        MatrixCursor c = new MatrixCursor(new String[]{ "_display_name", "_size" });
        c.addRow(new Object[]{ f.getName(), f.length() });
        return c;
    }

    /**
     * The write methods are no-ops, so the file can only be read through this provider.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
