/*
 * Abstract type whose clean method takes a certificate chain and a hostname, returns a list of
 * certificates, and may throw SSLPeerUnverifiedException. Instances come from get, which asks
 * PlatformSupport.get() to build one for a given X509TrustManager.
 */
package net.evvavel;

import net.internal.platform.PlatformSupport;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class CertChainCleaner {
    /**
     * Returns the current platform's cleaner for the given trust manager.
     */
    public static CertChainCleaner get(X509TrustManager trustManager) {
        return PlatformSupport.get().buildCertificateChainCleaner(trustManager);
    }

    public abstract List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException;
}
