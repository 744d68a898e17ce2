/*
 * Static rules for GPS handling: retention limits, allowed origins, fix freshness, checks on
 * server acknowledgements, and user messages for quality codes.
 */
package ru.torvinix.driver;

final class GpsPolicy {
    static final int LIMIT = 17_280;
    static final long TTL = 24 * 60 * 60 * 1_000L;

    static boolean host(String value) {
        return "https://app.example".equals(value) || "https://demo.app.example".equals(value);
    }

    static boolean fresh(long timestamp, long now) {
        // Accepts only positive timestamps that are not after now and at most 20 seconds old. For
        // example, with now=100000, 80000 passes but 79999 fails.
        return timestamp > 0 && timestamp <= now && now - timestamp <= 20_000;
    }

    static boolean acknowledged(String[] statuses, int expected) {
        // Requires exactly one status per sent point, each being saved, duplicate or rejected. Any
        // other value fails the whole batch.
        if (statuses == null || statuses.length != expected) return false;
        for (String status : statuses) {
            if (!"saved".equals(status) && !"duplicate".equals(status) && !"rejected".equals(status)) return false;
        }
        return true;
    }

    static String qualityMessage(String code) {
        if ("accuracy".equals(code)) return "GPS-позиция неточная — уточняем местоположение";
        if ("recovering".equals(code)) return "GPS восстанавливает позицию — ждём точного местоположения";
        return "GPS-позиция изменилась слишком резко — уточняем местоположение";
    }
}
