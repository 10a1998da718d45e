package com.zallador.installer.fixes;

/**
 * A fix as the fix repository lists it.
 */
public interface IUMock extends IUMockBase {

    long getSize();

    String getDisplayName();
}
