/*
 * Holds one fix's "id_version" key, its size in bytes and its display name. FixTree creates it
 * from a fix list line, or as a fallback with size 0 and the key as its name.
 */
package com.zallador.installer.fixes;

public class UMock implements IUMock {

    private final String idAndVersion;
    private final long size;
    private final String displayName;

    public UMock(final String idAndVersion, final long size, final String displayName) {
        this.idAndVersion = idAndVersion;
        this.size = size;
        this.displayName = displayName;
    }

    @Override
    public String getIdAndVersion() {
        return this.idAndVersion;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }
}
