/*
 * Decides whether a cred may pass a door at an instant, and combines the PIN lengths of cred
 * templates. computeDerivedDoorAccessRestrictions runs its checks in turn: the enabled flags of
 * cred, holder and accounts, then the dates from AccessTransaction, then the privileges from
 * SchedsOrAlways. Each failing check adds a reason to the caller's list, and the terms it read go
 * into the caller's DerivedDoorAccessRestrictions. isInside does the schedule test in wall-clock
 * time.
 */
package z9.drivers.access;

import java.sql.Time;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

import z9.om.Account;
import z9.om.cred.CardPinTemplate;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.cred.PrivTypes;
import z9.om.credholder.CredHolder;
import z9.om.dev.types.Door;
import z9.om.sched.Sched;
import z9.om.sched.SchedDay;
import z9.om.sched.SchedElement;

/** Whether, and on what terms, a cred may pass a door. */
public final class DoorAccessTransaction {

    private static final Logger logger = LogManager.getLogger(DoorAccessTransaction.class);

    private DoorAccessTransaction() {
    }

    /**
     * The shortest of the templates' minimum PIN lengths and the longest of their maximum PIN
     * lengths; -1 for either when no template sets it.
     */
    public static MinMaxPinLength determineMinMaxPinLength(List<CredTemplate> credTemplates) {
        // -1 means "not set yet": the first template minimum is taken whatever its value, and any
        // non-negative template maximum beats it.
        int min = -1;
        int max = -1;
        for (CredTemplate credTemplate : credTemplates) {
            CardPinTemplate cardPinTemplate = credTemplate.getCardPinTemplate();
            if (cardPinTemplate == null) {
                continue;
            }
            Integer templateMin = cardPinTemplate.getMinPinLength();
            // Minimums 6 and 4 with maximums 8 and null give (4, 8); an empty list gives (-1, -1).
            if (templateMin != null && (min < 0 || templateMin < min)) {
                min = templateMin;
            }
            Integer templateMax = cardPinTemplate.getMaxPinLength();
            if (templateMax != null && templateMax > max) {
                max = templateMax;
            }
        }
        return new MinMaxPinLength(min, max);
    }

    /**
     * Fills restrictions with the cred's terms at door and answers whether the cred may pass the
     * door at now. When it may not, at least one reason is added to reasons, the most basic first:
     * INACTIVE (the cred, its holder or the account of either disabled), NOT_EFFECTIVE, EXPIRED,
     * NO_PRIV (no door privilege, or the cred may not be used for doors), OUTSIDE_SCHED. Schedules
     * are read in the door's time zone, or now's zone when the door has none; holidays are not
     * considered.
     */
    public static boolean computeDerivedDoorAccessRestrictions(Cred cred, Door door,
            DerivedDoorAccessRestrictions restrictions, DateTime now,
            DerivedDoorAccessRestrictions.EffectiveExpiresApplication application,
            List<AccessDeniedReason> reasons) {

        // The caller's list may already hold reasons, so success is judged by whether this call
        // added any, not by the list being empty.
        int numReasonsBefore = reasons.size();

        if (!cred.getEnabled() || !accountEnabled(cred.getAccount())) {
            reasons.add(AccessDeniedReason.INACTIVE);
        } else {
            // The holder is checked only when the cred and its account pass, so INACTIVE is added
            // at most once; a cred without a holder goes by its own flags.
            CredHolder credHolder = cred.getCredHolder();
            if (credHolder != null && (!credHolder.getEnabled() || !accountEnabled(credHolder.getAccount()))) {
                reasons.add(AccessDeniedReason.INACTIVE);
            }
        }

        restrictions.setDoorAccessModifiers(AccessTransaction.getDoorAccessModifiers(cred));

        Date effective = AccessTransaction.getEffective(cred);
        Date expires = AccessTransaction.getExpires(cred);
        restrictions.setEffective(effective);
        restrictions.setExpires(expires);
        if (application == DerivedDoorAccessRestrictions.EffectiveExpiresApplication.ALL) {
            // Both bounds let the exact instant pass: a now equal to effective counts as
            // effective, and a now equal to expires is not yet expired.
            if (effective != null && now.isBefore(effective.getTime())) {
                reasons.add(AccessDeniedReason.NOT_EFFECTIVE);
            }
            if (expires != null && expires.getTime() < now.getMillis()) {
                reasons.add(AccessDeniedReason.EXPIRED);
            }
        }

        // This runs before the privilege-type check, so the restrictions always carry the
        // schedules, even when the answer is NO_PRIV.
        SchedsOrAlways schedsOrAlways = SchedsOrAlways.getAccessGrantedScheds(cred, door, now);
        restrictions.setSchedsOrAlways(schedsOrAlways);
        PrivTypes allowedPrivTypes = cred.getAllowedPrivTypes();
        // NO_PRIV and OUTSIDE_SCHED exclude each other: schedules are tested only once the cred
        // may be used for doors and holds some privilege for this one.
        if (allowedPrivTypes == null || !Boolean.TRUE.equals(allowedPrivTypes.getDoor()) || schedsOrAlways.isNever()) {
            reasons.add(AccessDeniedReason.NO_PRIV);
        } else if (!schedsOrAlways.getAlways()) {
            DateTimeZone zone = doorZone(door, now);
            boolean inside = false;
            for (Sched sched : schedsOrAlways.getScheds()) {
                if (isInside(sched, now, zone)) {
                    inside = true;
                    break;
                }
            }
            if (!inside) {
                reasons.add(AccessDeniedReason.OUTSIDE_SCHED);
            }
        }

        return reasons.size() == numReasonsBefore;
    }

    private static boolean accountEnabled(Account account) {
        // A missing account does not disable: the cred's own flags decide.
        return account == null || account.getEnabled();
    }

    private static DateTimeZone doorZone(Door door, DateTime now) {
        String timeZone = door.getTimeZone();
        if (timeZone != null) {
            try {
                // forID throws IllegalArgumentException for an id that Joda does not know; the
                // error is logged and now's zone is used, as when the door has no zone.
                return DateTimeZone.forID(timeZone);
            } catch (IllegalArgumentException e) {
                logger.warn("Door unid={}: unknown time zone {}, using {}", door.getUnid(), timeZone, now.getZone());
            }
        }
        return now.getZone();
    }

    /**
     * Whether instant falls in one of sched's elements: from start on one of the element's days to
     * stop plusDays later, compared as wall-clock times in zone. Elements a device would refuse
     * (custom cycle, missing start or stop) give no time.
     */
    static boolean isInside(Sched sched, DateTime instant, DateTimeZone zone) {
        // Turning the instant into local time in zone makes the comparisons below wall-clock
        // comparisons at the door.
        LocalDateTime local = instant.withZone(zone).toLocalDateTime();
        LocalDate today = local.toLocalDate();
        for (SchedElement e : sched.getElements()) {
            if (e.getCustomCycle() != null && Boolean.TRUE.equals(e.getCustomCycle().getEnabled())) {
                continue;
            }
            if (e.getStart() == null || e.getStop() == null) {
                continue;
            }
            LocalTime start = toLocalTime(e.getStart());
            LocalTime stop = toLocalTime(e.getStop());
            // A negative plusDays is treated as 0, an interval that ends on the day it starts.
            int plusDays = Math.max(0, e.getPlusDays());
            // An interval started plusDays ago at the latest can still be open today.
            for (int k = 0; k <= plusDays; k++) {
                LocalDate startDay = today.minusDays(k);
                // The day list is checked for the day the interval starts, not for today: an
                // overnight interval belongs to the evening it begins.
                if (!e.getSchedDays().contains(toSchedDay(startDay.getDayOfWeek()))) {
                    continue;
                }
                LocalDateTime from = startDay.toLocalDateTime(start);
                // Example: an element for MON from 22:00 to 06:00 with plusDays 1, and now is
                // Tuesday 03:00. With k 0 the start day is Tuesday, which is skipped unless TUES
                // is listed. With k 1 it is Monday, giving Monday 22:00 to Tuesday 06:00, which
                // holds 03:00.
                LocalDateTime to = startDay.plusDays(plusDays).toLocalDateTime(stop);
                // Start is inclusive and stop exclusive: 08:00 to 17:00 on one day grants at 08:00
                // but not at 17:00. With plusDays 0 and a stop not after the start, the interval
                // is empty and never matches.
                if (!local.isBefore(from) && local.isBefore(to)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static LocalTime toLocalTime(Time time) {
        java.time.LocalTime t = time.toLocalTime();
        return new LocalTime(t.getHour(), t.getMinute(), t.getSecond());
    }

    private static SchedDay toSchedDay(int jodaDayOfWeek) {
        // Joda numbers the days from 1 for Monday to 7 for Sunday; every value not matched above,
        // 7 included, becomes SUN.
        switch (jodaDayOfWeek) {
            case DateTimeConstants.MONDAY:
                return SchedDay.MON;
            case DateTimeConstants.TUESDAY:
                return SchedDay.TUES;
            case DateTimeConstants.WEDNESDAY:
                return SchedDay.WED;
            case DateTimeConstants.THURSDAY:
                return SchedDay.THUR;
            case DateTimeConstants.FRIDAY:
                return SchedDay.FRI;
            case DateTimeConstants.SATURDAY:
                return SchedDay.SAT;
            default:
                return SchedDay.SUN;
        }
    }
}
