/*
 * Holds an eight-character code, either restored from preferences or set later, and lazily builds
 * a ReferralCode from it plus a random four-character suffix.
 */
package co.garlador.garlador;

class ReferralCodeHolder {
    private String codeString;
    private ReferralCode referralCode;

    public ReferralCodeHolder() {
        // Restores the code saved under "garlador-referral-link"; with nothing stored, codeString
        // stays unset.
        this(BitmapLoader.getInstance().getPreferences().getString("garlador-referral-link", null));
    }

    public ReferralCodeHolder(String codeString) {
        this.setCode(codeString);
    }

    /**
     * For example, "ABCDEFGH1234" becomes user id "ABCDEFGH" and secret "1234". Input that is null
     * or shorter than 8 characters yields null.
     */
    ReferralCode parseCode(String referral) {
        final ReferralCode code;
        if (referral == null || referral.length() < 8) {
            code = null;
        } else {
            String userId = referral.substring(0, 8);
            String secret = referral.substring(8);
            code = new ReferralCode(userId, secret);
        }

        return code;
    }

    private String randomSuffix() {
        return GarladorUtils.randomString(4);
    }

    /**
     * Each call replaces the held code with one that has a fresh random suffix.
     */
    public ReferralCode generateCode() {
        String secret = randomSuffix();
        referralCode = new ReferralCode(codeString, secret);
        return referralCode;
    }

    public ReferralCode getReferralCode() {
        // Only the first call generates a code. Later calls return the same one until
        // generateCode() is called again.
        if (referralCode == null) {
            referralCode = generateCode();
        }

        return referralCode;
    }

    public void setCode(String code) {
        // Null or wrong-length input is ignored, and any earlier code is kept.
        if (code != null && code.length() == 8) {
            codeString = code;
        }
    }
}
