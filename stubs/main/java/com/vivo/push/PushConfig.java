// Stand-in for the vivo push SDK's PushConfig, written from the project's callers
// (VivoPushAdapter).
package com.vivo.push;

/** Options for PushClient.initialize. */
public final class PushConfig {
    final boolean privacyStatementAgreed;

    private PushConfig(boolean privacyStatementAgreed) {
        this.privacyStatementAgreed = privacyStatementAgreed;
    }

    public static final class Builder {
        private boolean agreePrivacyStatement;

        public Builder() {
        }

        public Builder agreePrivacyStatement(boolean agree) {
            this.agreePrivacyStatement = agree;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(agreePrivacyStatement);
        }
    }
}
