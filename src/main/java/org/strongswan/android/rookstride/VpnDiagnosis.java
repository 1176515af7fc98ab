/*
 * Maps VPN error strings and web-check counts to a fixed set of diagnosis codes, each with its own
 * title, detail and next-action text for the user. The factories of, web, openvpn, ikev2 and
 * fromReport all go through the private Result constructor, which replaces any unrecognised code
 * with vpn_unknown and clamps every count to 0..10. A Result can be written out as a support JSON
 * object, and fromReport reads such an object back only when its purpose and schema match, so a
 * round trip keeps the category, the clamped counts and the text chosen for that category.
 */
package org.strongswan.android.rookstride;

import org.json.JSONObject;

/** Converts protocol and network conditions into the user's next useful action. */
public final class VpnDiagnosis {
    private VpnDiagnosis() {
    }

    /**
     * All fields are final and the three text fields are derived only from code, so two Results
     * with the same code show identical text.
     */
    public static final class Result {
        public final String code;
        public final String title;
        public final String detail;
        public final String nextAction;
        public final int attempts;
        public final int dnsFailures;
        public final int tlsFailures;
        public final int httpResponses;

        private Result(String code, int attempts, int dnsFailures,
                       int tlsFailures, int httpResponses) {
            // known() runs before the switch, so the switch only ever sees one of its listed cases
            // or vpn_unknown, which falls to default.
            this.code = known(code);
            // Counts above 10 are stored as 10 and negatives as 0; for example 25 becomes 10 and
            // -3 becomes 0.
            this.attempts = bounded(attempts);
            this.dnsFailures = bounded(dnsFailures);
            this.tlsFailures = bounded(tlsFailures);
            this.httpResponses = bounded(httpResponses);
            // Every branch assigns all three text fields, as the final fields require.
            switch (this.code) {
                case "vpn_permission_required":
                    title = "VPN permission is needed";
                    detail = "Android has not allowed Rookstride to create this VPN connection.";
                    nextAction = "Reconnect and accept Android’s VPN request";
                    break;
                case "vpn_credentials_missing":
                    title = "VPN sign-in details are missing";
                    detail = "This VPN connection needs its user credentials or certificate before it can connect.";
                    nextAction = "Review VPN user access";
                    break;
                case "vpn_auth_rejected":
                    title = "VPN sign-in was rejected";
                    detail = "The VPN reported an authentication failure. "
                        + "Check the user’s current connection details; server administrator access is a different sign-in.";
                    nextAction = "Review VPN user access";
                    break;
                case "vpn_route_unavailable":
                    title = "VPN route is not ready";
                    detail = "Android did not provide a usable VPN route. "
                        + "This is separate from the server’s SSH connection.";
                    nextAction = "Reconnect the VPN";
                    break;
                case "vpn_endpoint_lookup_failed":
                    title = "VPN server name could not be found";
                    detail = "The phone could not resolve the VPN server’s address before connecting. "
                        + "This is different from website DNS inside the VPN.";
                    nextAction = "Check the server address and current network";
                    break;
                case "vpn_transport_unreachable":
                    title = "VPN server did not respond";
                    detail = "The VPN transport did not complete a connection. SSH access can still work because it uses a different connection.";
                    nextAction = "Try another network or VPN protocol";
                    break;
                case "vpn_process_interrupted":
                    title = "VPN process stopped";
                    detail = "Android stopped the VPN process before a clean disconnect. Check battery settings if this repeats.";
                    nextAction = "Reconnect the VPN";
                    break;
                case "vpn_server_identity_rejected":
                    title = "VPN server identity could not be verified";
                    detail = "The VPN could not verify the server certificate or identity. "
                        + "Do not disable verification; check that this is the current connection profile.";
                    nextAction = "Review the server address and connection profile";
                    break;
                case "vpn_no_underlying_network":
                    title = "No internet connection";
                    detail = "Android has no available Wi-Fi or mobile-data connection for the VPN.";
                    nextAction = "Connect to Wi-Fi or mobile data";
                    break;
                // Reached from ikev2("NO_ERROR"); the wording says only that the tunnel is up, not
                // that web access was checked.
                case "vpn_transport_ready":
                    title = "VPN connected";
                    detail = "The VPN connection is established. A separate web-access check has not completed.";
                    nextAction = "Try a website";
                    break;
                case "vpn_dns_failed":
                    title = "Website names could not be resolved";
                    detail = "The test websites could not be found through the VPN. "
                        + "The VPN remains on; DNS or the tunnel may be unavailable.";
                    nextAction = "Check server ad blocking and DNS, then reconnect";
                    break;
                case "vpn_tls_failed":
                    title = "Secure website check failed";
                    detail = "The secure website connection did not complete through the VPN. "
                        + "Check the phone’s date and time, then retry; this does not identify the underlying cause.";
                    nextAction = "Check date and time, then retry";
                    break;
                case "vpn_web_response_rejected":
                    title = "The web test was inconclusive";
                    detail = "A website answered through the VPN, but its response did not confirm normal web access. "
                        + "The VPN remains on.";
                    nextAction = "Try a website or run the check again";
                    break;
                case "vpn_web_unreachable":
                    title = "Web access did not respond";
                    detail = "The test could not get a website response through the VPN. This alone does not identify whether the network, server or test website is responsible. The VPN remains on.";
                    nextAction = "Retry the check or try another connection";
                    break;
                case "vpn_web_verified":
                    title = "Web access verified";
                    detail = "A secure website answered through this VPN. This checks the connection now; it does not test every website.";
                    nextAction = "Continue using the VPN";
                    break;
                // Covers vpn_unknown, the only other value known() can return.
                default:
                    title = "Connection needs attention";
                    detail = "The VPN could not complete this operation. Its connection log may show more detail.";
                    nextAction = "View the connection log";
                    break;
            }
        }

        /**
         * Same as supportReport with no transport and SDK 0, so protocol is "unknown" and
         * android_api is 0.
         */
        public JSONObject observation() throws Exception {
            return supportReport("", 0);
        }

        /** Support JSON limited to known categories, bounded counts and the next action. */
        public JSONObject supportReport(String transport, int androidSdk) throws Exception {
            // The SDK level is clamped to 0..100 and the transport passes through protocol(), so
            // only a listed name or "unknown" appears; counts were already clamped at
            // construction. Title and detail are left out, and next_action comes from the fixed
            // text table.
            return new JSONObject()
                .put("purpose", "rookstride.support.diagnosis")
                .put("schema", 1)
                .put("category", code)
                .put("protocol", protocol(transport))
                .put("android_api", Math.max(0, Math.min(androidSdk, 100)))
                .put("attempts", attempts)
                .put("dns_failures", dnsFailures)
                .put("tls_failures", tlsFailures)
                .put("http_responses", httpResponses)
                .put("next_action", nextAction);
        }
    }

    /**
     * All counts are zero, so reports built from these Results carry only the category.
     */
    public static Result of(String code) {
        return new Result(code, 0, 0, 0, 0);
    }

    /** Interpret web connectivity check results; it is not a speed test. */
    public static Result web(boolean routeAvailable, boolean connected,
                             int attempts, int dnsFailures, int tlsFailures,
                             int httpResponses) {
        // Conditions are tested in order and the first match wins: connected overrides everything,
        // then a missing route, then DNS failing on every attempt, then any HTTP response, then
        // TLS failing on every attempt. For example, route available, not connected, attempts 3,
        // dnsFailures 1, tlsFailures 3 and httpResponses 0 gives vpn_tls_failed; with
        // httpResponses 1 it gives vpn_web_response_rejected. With attempts 0 neither all-failed
        // test can match.
        String code = connected ? "vpn_web_verified"
            : !routeAvailable ? "vpn_route_unavailable"
            : attempts > 0 && dnsFailures == attempts ? "vpn_dns_failed"
            : httpResponses > 0 ? "vpn_web_response_rejected"
            : attempts > 0 && tlsFailures == attempts ? "vpn_tls_failed"
            : "vpn_web_unreachable";
        // Decisions use the raw counts and only the stored copies are clamped, so attempts 12 with
        // 12 DNS failures is still vpn_dns_failed but reports 10 and 10.
        return new Result(code, attempts, dnsFailures, tlsFailures, httpResponses);
    }

    /** Accept only this restricted diagnosis schema; invalid values fail closed. */
    public static Result fromReport(JSONObject report) {
        // A missing schema reads as 0 through optInt and is rejected; a rejected report yields
        // vpn_unknown with zero counts.
        if (report == null || report.optInt("schema") != 1
            || !"rookstride.support.diagnosis".equals(report.optString("purpose"))) {
            return of("vpn_unknown");
        }
        // The category still passes through known() and the counts through bounded(), so an
        // unrecognised category becomes vpn_unknown and out-of-range counts are clamped instead of
        // failing; missing counts read as 0.
        return new Result(report.optString("category"), report.optInt("attempts"),
            report.optInt("dns_failures"), report.optInt("tls_failures"),
            report.optInt("http_responses"));
    }

    private static int bounded(int value) {
        return Math.max(0, Math.min(value, 10));
    }

    /**
     * Null maps to "" and falls to the default, so only the listed names are returned unchanged.
     */
    private static String protocol(String value) {
        switch (value == null ? "" : value) {
            case "ikev2":
            case "naive":
            case "openvpn":
            case "shadowsocks":
            case "outline":
            case "awg":
            case "xray":
            case "xhttp":
            case "hysteria2":
            case "trusttunnel":
                return value;
            default:
                return "unknown";
        }
    }

    /**
     * This list must match the switch cases in the Result constructor; a code handled there but
     * not listed here would always show the default text.
     */
    private static String known(String value) {
        switch (value == null ? "" : value) {
            case "vpn_permission_required":
            case "vpn_credentials_missing":
            case "vpn_auth_rejected":
            case "vpn_route_unavailable":
            case "vpn_endpoint_lookup_failed":
            case "vpn_transport_unreachable":
            case "vpn_process_interrupted":
            case "vpn_server_identity_rejected":
            case "vpn_no_underlying_network":
            case "vpn_transport_ready":
            case "vpn_dns_failed":
            case "vpn_tls_failed":
            case "vpn_web_response_rejected":
            case "vpn_web_unreachable":
            case "vpn_web_verified":
                return value;
            default:
                return "vpn_unknown";
        }
    }

    /**
     * Matching is exact and case-sensitive; null and any unlisted string give vpn_unknown. Three
     * spellings of a certificate error all map to the server-identity diagnosis.
     */
    public static Result openvpn(String error) {
        if (error == null) return of("vpn_unknown");
        switch (error) {
            case "RESOLVE_ERROR": return of("vpn_endpoint_lookup_failed");
            case "CERT_VERIFY_FAIL":
            case "CERT_VERIFY_FAILED":
            case "PEER_CERT_VERIFY_FAILED":
                return of("vpn_server_identity_rejected");
            case "AUTH_FAILED": return of("vpn_auth_rejected");
            case "CONNECTION_FAILED":
            case "CONNECTION_TIMEOUT": return of("vpn_transport_unreachable");
            default: return of("vpn_unknown");
        }
    }

    /**
     * Same scheme as openvpn: AUTH_FAILED means the user's sign-in was rejected, while
     * PEER_AUTH_FAILED maps to the server-identity diagnosis. NO_ERROR is the only input here that
     * gives a non-failure code, vpn_transport_ready.
     */
    public static Result ikev2(String error) {
        if (error == null) return of("vpn_unknown");
        switch (error) {
            case "NO_ERROR": return of("vpn_transport_ready");
            case "PASSWORD_MISSING":
            case "CERTIFICATE_UNAVAILABLE": return of("vpn_credentials_missing");
            case "AUTH_FAILED": return of("vpn_auth_rejected");
            case "PEER_AUTH_FAILED": return of("vpn_server_identity_rejected");
            case "LOOKUP_FAILED": return of("vpn_endpoint_lookup_failed");
            case "UNREACHABLE": return of("vpn_transport_unreachable");
            default: return of("vpn_unknown");
        }
    }
}
