package dev.elmetro.nexorateams.api.model;

import java.util.Locale;

/** Controls whether capacity counts regular members or the total team size. */
public enum MemberLimitMode {
    REGULAR_MEMBERS,
    TOTAL_TEAM_SIZE;

    /**
     * This never throws: null, blank or unknown values fall back to REGULAR_MEMBERS.
     */
    public static MemberLimitMode parse(String value) {
        if (value == null) {
            return REGULAR_MEMBERS;
        }
        try {
            return MemberLimitMode.valueOf(value.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return REGULAR_MEMBERS;
        }
    }
}
