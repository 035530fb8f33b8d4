package su.cysatia.utils;

import android.app.ProgressDialog;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private InputStream _zipFile;
    private String _location;
    private ProgressDialog progressDialog;

    public Decompress(InputStream zipFile, String location, ProgressDialog pd) {
        _zipFile = zipFile;
        _location = location;
        progressDialog = pd;
    }

    public String unzip() {
        String result = "";
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(_zipFile))) {
            int res = 0;
            ZipEntry ze = zin.getNextEntry();

            byte[] buffer = new byte[32768];
            // Dismissing the dialog stops extraction after the current buffer.
            while (ze != null && progressDialog.isShowing()) {
                Log.v("Decompress", "Unzipping " + ze.getName());
                String path = _location + "/" + ze.getName();
                // Skip folder entries, and entries whose names would place them outside the target
                // directory
                String baseDir = new File(_location).getCanonicalPath() + File.separator;
                // The appended separator keeps a sibling such as "/data/out2" from matching base
                // "/data/out".
                if (ze.isDirectory() || !new File(path).getCanonicalPath().startsWith(baseDir)) {
                    zin.closeEntry();
                    ze = zin.getNextEntry();
                    continue;
                }
                // Returns the last entry path reached; stays empty if no entry passed the check.
                result = path;
                new File(path).getParentFile().mkdirs();
                try (FileOutputStream fout = new FileOutputStream(path);
                        BufferedOutputStream bo = new BufferedOutputStream(fout, buffer.length)) {
                    int size;
                    // res accumulates across all entries, so progress is total bytes: entries of 40000
                    // and 10000 bytes end at 50000.
                    while ((size = zin.read(buffer, 0, buffer.length)) != -1 && progressDialog.isShowing()) {
                        bo.write(buffer, 0, size);
                        res += size;

                        progressDialog.setProgress(res);
                    }
                }
                zin.closeEntry();
                Log.v("Decompress", "Unzipped " + Integer.toString(res));
                ze = zin.getNextEntry();
            }
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            // A broken archive or a failed write gives no path, so the caller sees the failure.
            result = "";
        }
        return result;
    }
}
