/*
 * A callback contract with no state: the referral code arrives as a plain string and each opened
 * share as its own event object.
 */
package co.garlador.garlador;

/**
 * Hears what the backend tells this device: its referral code and the shares that were opened.
 */
interface ReferralListener {
    void onReferralCode(String referralCode);

    void onSentShareOpened(SentShareOpenedEvent event);

    void onReceivedShareOpened(ReceivedShareOpenedEvent event);
}
