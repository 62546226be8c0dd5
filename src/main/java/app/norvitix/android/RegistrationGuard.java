package app.norvitix.android;

/**
 * Rejects native-registration completions that belong to a superseded
 * enablement/token lifecycle.
 */
final class RegistrationGuard {
    /**
     * Requires enablement, the same non-null token and the exact epoch seen when the work began.
     */
    static boolean canBind(boolean enabled, String currentToken, long currentEpoch,
            String candidateToken, long candidateEpoch) {
        return enabled && candidateToken != null && candidateToken.equals(currentToken)
            && currentEpoch == candidateEpoch;
    }
}
