/*
 * Declares an empty final class with no fields or methods.
 */
package org.strongswan.android.rookstride;

public final class ArtifactDownloader$$ExternalSyntheticBackportWithForwarding0 {
}
