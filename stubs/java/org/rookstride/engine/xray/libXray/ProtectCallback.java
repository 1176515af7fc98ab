// Stand-in for libXray's gomobile callback interface that protects each socket the core opens
// (registered through LibXray.registerProtection); the stand-in core opens none.
package org.rookstride.engine.xray.libXray;

public interface ProtectCallback {
    boolean protect(long fd);
}
