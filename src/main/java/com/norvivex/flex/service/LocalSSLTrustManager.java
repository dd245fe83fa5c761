/*
 * Implements X509TrustManager with methods that do no checking of their own. Both check methods
 * have empty bodies, so they return normally for any certificate chain and auth type, and no
 * CertificateException ever comes from them. getAcceptedIssuers returns null instead of an array.
 * The class also carries a PEM-encoded certificate as a public static string.
 */
package com.norvivex.flex.service;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class LocalSSLTrustManager implements X509TrustManager {

    /**
     * PEM text in one string: a header line, base64 body lines and a footer line, each ending in a
     * newline. Because it is public and static, it is reachable without an instance.
     */
    public static String norvivexCA =
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIID4zCCAsugAwIBAgIJAMOjW0oCD6ElMA0GCSqGSIb3DQEBBQUAMIGHMQswCQYD\n" +
                    "VQQGEwJERTEWMBQGA1UECAwNTmllZGVyc2FjaHNlbjERMA8GA1UEBwwISGFubm92\n" +
                    "ZXIxFDASBgNVBAoMC1RBU1NUQSBHbWJIMRYwFAYDVQQDDA1UQVNTVEEgR2FsYXh5\n" +
                    "MR8wHQYJKoZIhvcNAQkBFhBhZG1pbkB0YXNzdGEuY29tMB4XDTE0MDQxNTA5NDY0\n" +
                    "MloXDTQyMDQyODA5NDY0MlowgYcxCzAJBgNVBAYTAkRFMRYwFAYDVQQIDA1OaWVk\n" +
                    "ZXJzYWNoc2VuMREwDwYDVQQHDAhIYW5ub3ZlcjEUMBIGA1UECgwLVEFTU1RBIEdt\n" +
                    "YkgxFjAUBgNVBAMMDVRBU1NUQSBHYWxheHkxHzAdBgkqhkiG9w0BCQEWEGFkbWlu\n" +
                    "QHRhc3N0YS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDRgiTG\n" +
                    "2rVC+TT7SHLzDl6cjbjOnoykRD5QZmuL/f5TLtJn5s7OxW+snnVT6Exr73xZfB1R\n" +
                    "Vs9XwN0aQ1JUy0kBlJUlgdVikmRLFGlwglMZHzsCkJBzaedcfKEQmd4+mPSRZRt1\n" +
                    "ArfH4gGy3TsSfvzLr0uUs95m4mvGtVm97sExOW77EULO0ee8v/CFdfiJnuZ4jApD\n" +
                    "oKgPvgQZf5CdQV5qisSqbyHjIxkY8cKl3HY2W9sLXlQeMwjgxoP0ZkvXN0qdjT0X\n" +
                    "dmIJNQOX9I8NduoCUC3GADMt8zjwZV1YGZEN7p7CGZAyI1f2yh14MpNtDfuQfJue\n" +
                    "uaRWZnTMLeKe4CpdAgMBAAGjUDBOMB0GA1UdDgQWBBTum82AScBBMfwulIFAjVqE\n" +
                    "qZ1P4jAfBgNVHSMEGDAWgBTum82AScBBMfwulIFAjVqEqZ1P4jAMBgNVHRMEBTAD\n" +
                    "AQH/MA0GCSqGSIb3DQEBBQUAA4IBAQCpRbKxoshHQjtNSPFaSr6R1xh3wbXNaD0K\n" +
                    "Zjt6o6IVyrBi8Vf730yWUsAxIj65i1BIjecLwAhwzEunxv1v4gAgujzZ7NytaeVZ\n" +
                    "ze+pSKpIg9hWu5QeZNpG3mu5JkZq0xVqFpSOjR9exSGo1vTiiBoMUuxsg0DQeyqm\n" +
                    "plFp1yyihCCgp2my31fsjvZlx4TxdwL1oojSsVFWtboDfRT7e/1tvdgbxPL2XQdf\n" +
                    "9J5wr+de1VfDlYK98F9ZjkSW+k9lQS8Q6sTevH4UXQ3WwYHk03/l38t1XaC7kuyi\n" +
                    "Qj2Wl9YqKm2GHWXw6rBpj+16Cg790a6HjMGplvVmZqAqp8kqvDdo\n" +
                    "-----END CERTIFICATE-----\n";

    /**
     * Empty body: returns without throwing for any input, including null or empty arrays.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {

    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // Returns null, not an array, so callers get no list of issuers and must check for null
        // before iterating.
        return null;
    }
}
