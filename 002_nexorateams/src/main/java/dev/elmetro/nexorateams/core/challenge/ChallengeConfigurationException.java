/*
 * Unchecked error for an invalid challenge setup, such as an empty catalog or repeated id.
 */
package dev.elmetro.nexorateams.core.challenge;

public final class ChallengeConfigurationException extends IllegalArgumentException {
    public ChallengeConfigurationException(String message) { super(message); }
    public ChallengeConfigurationException(String message, Throwable cause) { super(message, cause); }
}
