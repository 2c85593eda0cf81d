/*
 * Plain fields with no logic; any part the reply lacks stays null.
 */
package co.garlador.garlador;

import java.util.List;
import java.util.Map;

/**
 * The backend's reply to an events upload: notifications for this device, its referral code and
 * diagnostics settings.
 */
class ShareUploadResult {
    List<NotificationEvent> events;
    String referralCode;
    Map<String, Object> config;
}
