package br.com.daldania.ponto.backup;

import br.com.daldania.ponto.util.Utility;

import java.io.File;

/**
 * A photo stored in a backup cloud. path is relative to FileUtil.getRoot(), for example
 * "/photos/2020/03/05/2020-03-05_08-00.jpg". A cloud gives either an MD5 or a Dropbox content
 * hash of the remote copy.
 */
public class PhotoFile {

    public final String path;
    private final String md5;
    private final String contentHash;

    public PhotoFile(String path, String md5, String contentHash) {
        this.path = path;
        this.md5 = md5;
        this.contentHash = contentHash;
    }

    /**
     * A local File equals this photo when its hash, of the kind the cloud gave, matches the remote
     * one. Without a remote hash nothing matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof File)) {
            return super.equals(obj);
        }
        File file = (File) obj;
        if (md5 != null) {
            return md5.equalsIgnoreCase(Utility.md5(file));
        }
        return contentHash != null && contentHash.equalsIgnoreCase(Utility.contentHash(file));
    }
}
