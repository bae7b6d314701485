/*
 * Tests CertChainCleaner.clean, which takes the presented certificates and a host and returns the
 * path from the leaf to a certificate the trust manager accepts. trusting() puts the chosen
 * anchors into an in-memory KeyStore and wraps the platform's default X509TrustManager. The
 * expectations show that the path stops at the first trusted certificate and can end with a
 * trusted root missing from the input. Unrelated certificates are dropped, and
 * SSLPeerUnverifiedException is thrown when no path exists.
 */
package net.evvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/** chain.pem (made once with openssl): leaf shop.example, signed by Inter, signed by Root; Other, a root of its own. */
public class CertChainCleanerTest {
    private final List<Certificate> certs = new ArrayList<>();
    private final Certificate leaf, other, inter, root;

    public CertChainCleanerTest() throws Exception {
        // Certificates come back in file order, so the indices follow chain.pem: leaf, other,
        // inter, root.
        certs.addAll(CertificateFactory.getInstance("X.509").generateCertificates(getClass().getResourceAsStream("/chain.pem")));
        leaf = certs.get(0);
        other = certs.get(1);
        inter = certs.get(2);
        root = certs.get(3);
    }

    private static CertChainCleaner trusting(Certificate... roots) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls makes an empty store, which must happen before any entry is set.
        store.load(null, null);
        for (Certificate cert : roots) {
            // Deriving the alias from the current size (c0, c1, …) keeps each alias distinct.
            store.setCertificateEntry("c" + store.size(), cert);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        return CertChainCleaner.get((X509TrustManager) factory.getTrustManagers()[0]);
    }

    @Test
    public void cleansTheChainFromLeafToTrustedRoot() throws Exception {
        assertEquals(List.of(leaf, inter, root), trusting(root).clean(certs, "shop.example"));
    }

    @Test
    public void onlyThePathToAnAcceptedCertificateIsKept() throws Exception {
        // Root is not in the input, so it is taken from the trust store, and other is dropped.
        assertEquals(List.of(leaf, inter, root), trusting(other, root).clean(List.of(leaf, other, inter), "shop.example"));
        assertEquals(List.of(leaf, inter), trusting(inter).clean(certs, "shop.example"));
        assertThrows(SSLPeerUnverifiedException.class, () -> trusting(other).clean(certs, "shop.example"));
        // Without inter, nothing links leaf to root.
        assertThrows(SSLPeerUnverifiedException.class, () -> trusting(root).clean(List.of(leaf, other), "shop.example"));
    }
}
