// Small working replacement for AndroidVideoCache's HttpProxyCacheServer (com.danikula.videocache),
// which is not served here. Instead of a local proxy it keeps a file cache: the first request for a
// URL is played from the network while the file downloads in the background; once complete, the
// local file is handed out.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {
    private final File cacheDir;
    private final Set<String> downloading = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public String getProxyUrl(String url) {
        File cached = cacheFile(url);
        if (cached.exists())
            return Uri.fromFile(cached).toString();
        download(url, cached);
        return url;
    }

    private File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception ex) {
            return new File(cacheDir, Integer.toHexString(url.hashCode()));
        }
    }

    private void download(final String url, final File target) {
        synchronized (downloading) {
            if (!downloading.add(url))
                return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File partial = new File(target.getPath() + ".download");
                try {
                    cacheDir.mkdirs();
                    try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0)
                            out.write(buffer, 0, n);
                    }
                    partial.renameTo(target);
                } catch (Exception ex) {
                    partial.delete();
                } finally {
                    synchronized (downloading) {
                        downloading.remove(url);
                    }
                }
            }
        }).start();
    }
}
