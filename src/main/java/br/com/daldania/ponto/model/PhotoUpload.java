/*
 * Mutable record of one photo upload: its id, file path, destination server and last-modified
 * value, each exposed through a plain getter and setter.
 */
package br.com.daldania.ponto.model;

public class PhotoUpload {
    private long id;
    private String file;
    private String server;
    private long lastModified;

    public String getFile() {
        return file;
    }

    public long getId() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getServer() {
        return server;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
