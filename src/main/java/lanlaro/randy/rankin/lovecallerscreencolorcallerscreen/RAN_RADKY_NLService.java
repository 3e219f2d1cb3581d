package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.service.notification.NotificationListenerService;

/**
 * Enabled as a notification listener, it lets MediaSessionManager.getActiveSessions find the
 * telecom session that the answer buttons press.
 */
public class RAN_RADKY_NLService extends NotificationListenerService {
}
