package com.zallador.installer.updatemanager;

import com.wm.distman.install.NetworkProxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A fix repository: an https URL is the production repository, a plain http URL a test
 * repository, and a local folder an image repository.
 */
public class FixRepoDesc {

    public enum FixRepoType {
        IMAGE(false), PRODUCTION(true), TEST(false);

        private final boolean production;

        FixRepoType(final boolean production) {
            this.production = production;
        }

        public boolean isProduction() {
            return this.production;
        }
    }

    private final String location;
    private final FixRepoType repoType;

    public FixRepoDesc(final String location) {
        this.location = location;
        this.repoType = location.startsWith("https://") ? FixRepoType.PRODUCTION
            : location.startsWith("http://") ? FixRepoType.TEST : FixRepoType.IMAGE;
    }

    public String getLocation() {
        return this.location;
    }

    public FixRepoType getRepoType() {
        return this.repoType;
    }

    /**
     * Opens a file of the repository, through the proxy where one is active.
     */
    public InputStream open(final String path, final NetworkProxy proxy) throws IOException {
        if (this.repoType == FixRepoType.IMAGE) {
            return Files.newInputStream(Paths.get(this.location, path));
        }
        final URL url = new URL(this.location.replaceAll("/+$", "") + "/" + path);
        final URLConnection connection = proxy != null && proxy.isActive() ? url.openConnection(proxy.toProxy()) : url.openConnection();
        return connection.getInputStream();
    }
}
