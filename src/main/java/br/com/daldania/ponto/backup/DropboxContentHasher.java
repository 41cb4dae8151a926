package br.com.daldania.ponto.backup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Dropbox's content hash: the input is split into 4 MiB blocks, each block is hashed with SHA-256,
 * and the result is the SHA-256 of the concatenated block hashes. An empty input gives the SHA-256
 * of nothing.
 */
public class DropboxContentHasher {

    private static final int BLOCK_SIZE = 4 * 1024 * 1024;

    private final MessageDigest overallDigest;
    private final MessageDigest blockDigest;
    private int blockPosition;

    public DropboxContentHasher() throws NoSuchAlgorithmException {
        overallDigest = MessageDigest.getInstance("SHA-256");
        blockDigest = MessageDigest.getInstance("SHA-256");
    }

    public void update(byte[] input, int offset, int length) {
        int end = offset + length;
        while (offset < end) {
            // A full block is closed only when more data follows, so digest() closes the last one.
            if (blockPosition == BLOCK_SIZE) {
                finishBlock();
            }
            int count = Math.min(end - offset, BLOCK_SIZE - blockPosition);
            blockDigest.update(input, offset, count);
            blockPosition += count;
            offset += count;
        }
    }

    public byte[] digest() {
        if (blockPosition > 0) {
            finishBlock();
        }
        return overallDigest.digest();
    }

    private void finishBlock() {
        overallDigest.update(blockDigest.digest());
        blockPosition = 0;
    }
}
