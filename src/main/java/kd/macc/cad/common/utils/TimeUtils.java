/*
 * Formats a second count as zero-padded hours, minutes and seconds; hours are not capped at 24,
 * e.g. 90000 gives 25:00:00.
 */
package kd.macc.cad.common.utils;

/**
 * 时间显示
 */
public class TimeUtils {

    /**
     * 秒数显示为“时:分:秒”（如 3725 为 01:02:05）；为空时按 0。
     */
    public static String formatSecondToTime(Integer seconds) {
        int total = seconds == null ? 0 : seconds;
        return String.format("%02d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60);
    }
}
