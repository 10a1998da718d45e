package com.zallador.installer.fixes;

public interface IUMockBase {

    /**
     * The fix's id and version, as "id_version".
     */
    String getIdAndVersion();
}
