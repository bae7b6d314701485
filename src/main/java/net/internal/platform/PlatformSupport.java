/*
 * Supplies one shared PlatformSupport whose buildCertificateChainCleaner wraps an X509TrustManager
 * in BasicCertChainCleaner. clean rebuilds a server's certificate chain starting from the first
 * certificate. On each step it looks for an accepted issuer that either is the current certificate
 * or signed it. Failing that, it looks for a remaining chain certificate whose subject matches the
 * issuer name and whose key verifies the signature. The result holds the leaf, each linking signer
 * in order and the trust anchor; a broken link or too many signers throws
 * SSLPeerUnverifiedException.
 */
package net.internal.platform;

import net.evvavel.CertChainCleaner;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

/**
 * The platform the app runs on; it builds the certificate chain cleaner for a trust manager.
 */
public class PlatformSupport {
    private static final PlatformSupport PLATFORM = new PlatformSupport();

    public static PlatformSupport get() {
        return PLATFORM;
    }

    public CertChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        return new BasicCertChainCleaner(trustManager);
    }

    /**
     * Walks the chain from the leaf through issuers whose signature verifies to a certificate the
     * trust manager accepts; certificates off that path are dropped.
     */
    static class BasicCertChainCleaner extends CertChainCleaner {
        /**
         * Each pass either ends at a trust anchor or adds one signer. With a leaf plus eight
         * intermediates, the ninth pass can still end at the anchor, while a ninth intermediate
         * ends the loop and throws.
         */
        private static final int MAX_SIGNERS = 9;

        private final X509TrustManager trustManager;

        BasicCertChainCleaner(X509TrustManager trustManager) {
            this.trustManager = trustManager;
        }

        @Override
        public List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException {
            // Works on a copy, so removing used certificates never changes the caller's list.
            List<Certificate> remaining = new ArrayList<>(chain);
            List<Certificate> result = new ArrayList<>();
            // The first certificate is taken as the leaf and kept in the result whether or not it
            // is trusted.
            X509Certificate current = (X509Certificate) remaining.remove(0);
            result.add(current);

            for (int depth = 0; depth < MAX_SIGNERS; depth++) {
                X509Certificate anchor = findTrustAnchor(current);
                if (anchor != null) {
                    // When the current certificate is itself an accepted issuer, it is not added a
                    // second time.
                    if (!anchor.equals(current)) {
                        result.add(anchor);
                    }
                    return result;
                }

                X509Certificate issuer = null;
                // The first remaining certificate that verifies is taken. Removing it below means
                // it cannot be matched again, which also prevents cycles.
                for (Certificate candidate : remaining) {
                    if (verifies((X509Certificate) candidate, current)) {
                        issuer = (X509Certificate) candidate;
                        break;
                    }
                }
                if (issuer == null) {
                    throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + current.getSubjectX500Principal());
                }
                remaining.remove(issuer);
                result.add(issuer);
                current = issuer;
            }

            throw new SSLPeerUnverifiedException("Certificate chain too long: more than " + MAX_SIGNERS + " signers");
        }

        /** The accepted issuer that is this certificate or signed it, or null. */
        private X509Certificate findTrustAnchor(X509Certificate cert) {
            for (X509Certificate accepted : trustManager.getAcceptedIssuers()) {
                // Matching either by equality or by signature means a chain that leaves out its
                // root still ends at the trust manager's own certificate.
                if (accepted.equals(cert) || verifies(accepted, cert)) {
                    return accepted;
                }
            }
            return null;
        }

        private static boolean verifies(X509Certificate issuer, X509Certificate cert) {
            // The name comparison runs first, so the signature is only checked for a certificate
            // whose subject matches the issuer name.
            if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                return false;
            }
            try {
                cert.verify(issuer.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }
}
