package com.samsung.srjo.redemption.iap;

/**
 * Card checkout settings loaded by GetCardBillingAvailability: whether card billing is enabled,
 * the checkout URL and its public key, and whether the settings have been loaded at all.
 */
public enum CheckoutEnvironment {
    INSTANCE;

    private boolean enabled;
    private boolean initialized;
    private String url;
    private String publicKey;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
