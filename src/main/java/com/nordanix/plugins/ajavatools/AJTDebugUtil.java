/*
 * Debugging helpers that log signature hashes of installed packages and copy the app's private
 * data directory to and from a folder beside the given external files directory. pullInternalData
 * copies the directory that contains getFilesDir() into that folder, and pushInternalData copies
 * it back. Both rely on the recursive copyFolder, which passes any IOException to Common.propagate
 * and throws what it returns.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.nordanix.plugins.ajavatools.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class AJTDebugUtil implements IDebugUtil {
    public AJTDebugUtil(Context context, File externalFilesDir) {
        Common.requireNotNull(context, "context");
        Common.requireNotNull(externalFilesDir, "externalFilesDir");

        mContext = context.getApplicationContext();
        // Resolves to a sibling named internal next to externalFilesDir, for example
        // .../files/../internal; the path is not normalized, so the .. segment also appears in the
        // logged paths.
        mExternalDstFilesDir = new File(externalFilesDir, "../internal");
    }

    @Override
    public void listAllSignatures() {
        mLog.entry();

        PackageManager pm = mContext.getPackageManager();
        // GET_ACTIVITIES serves here only to enumerate packages; the signatures come from a second
        // query per package below.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for (PackageInfo packageInfo : packages) {
            try {
                // A package removed between the listing and this lookup raises
                // NameNotFoundException, which is skipped so the loop moves on to the next
                // package.
                PackageInfo sigschk = pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_SIGNATURES);
                Signature[] sigs = sigschk.signatures;
                for (Signature sig : sigs) {
                    // Logs the Signature's hashCode rather than its encoded bytes.
                    mLog.debug("Signature: {} -> {}", packageInfo.packageName, sig.hashCode());
                }
            }
            catch (PackageManager.NameNotFoundException ex) {
                // ignore
            }
        }
    }

    @Override
    public void pullInternalData() {
        mLog.entry();

        // The parent of the files directory is the app's data root, so sibling folders such as
        // shared_prefs and databases are copied too.
        File src = new File(mContext.getFilesDir().getParent());
        File dst = mExternalDstFilesDir;
        mLog.debug("Pulling: {} to {}", src, dst);
        
        if (src.exists()) {
            if (!dst.exists()) {
                // mkdirs also creates any missing parent directories, which the per-level mkdir in
                // copyFolder would not do.
                dst.mkdirs();
            }

            copyFolder(src, dst);
        }
    }

    @Override
    public void pushInternalData() {
        mLog.entry();

        File src = mExternalDstFilesDir;
        File dst = new File(mContext.getFilesDir().getParent());
        mLog.debug("Pushing: {} to {}", src, dst);
        
        // Pushing overwrites files that exist in both places; files in the data root with no copy
        // in the backup folder are left as they are.
        if (src.exists()) {
            copyFolder(src, dst);
        }
    }

    /**
     * Walks src depth first: directories are recreated in dst with mkdir and recursed into, and
     * regular files are streamed over in 1 KB chunks, replacing any existing target file.
     */
    private void copyFolder(File src, File dst) {
        try {
            if(src.isDirectory()) {
                //if directory not exists, create it
                if(!dst.exists()) {
                    dst.mkdir();
                }

                //list all the directory contents
                String files[] = src.list();

                for (String file : files) {
                    //construct the src and dest file structure
                    File srcFile = new File(src, file);
                    File dstFile = new File(dst, file);

                    //recursive copy
                    copyFolder(srcFile, dstFile);
                }
            }
            else {
                //if file, then copy it
                //Use bytes stream to support all file types
                InputStream in = new FileInputStream(src);
                try {
                    // The nested try/finally blocks close out before in, and still close in when
                    // opening out fails.
                    OutputStream out = new FileOutputStream(dst);
                    try {
                        byte[] buffer = new byte[1024];

                        int length;
                        //copy the file content in bytes
                        while ((length = in.read(buffer)) > 0){
                            out.write(buffer, 0, length);
                        }
                    }
                    finally {
                        out.close();
                    }
                }
                finally {
                    in.close();
                }
                mLog.debug("Copied: {} to {}", src, dst);
            }
        }
        catch (IOException ex) {
            throw Common.propagate(ex);
        }
    }

    private final Context mContext;
    private final File mExternalDstFilesDir;
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
}
