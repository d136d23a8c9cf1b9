/*
 * Carries the inputs for creating devices from a template: a template type fixed at construction,
 * plus optional values that stay null when not given. applyTo copies the non-null general values
 * onto a Dev and keeps the device's existing value wherever a field is null. The door count, door
 * names, devMod, strike times and key reference unid are only held here and read by callers
 * through their getters.
 */
package z9.om.api;

import java.util.List;

import org.hibernate.Session;

import z9.om.Account;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.evt.EvtAccountRef;

/** What to create from a device creation template, and the values to give the new devices. */
public class DevCreationTemplateParams {

    /**
     * Final and set only by the constructor, so one params object always describes one template
     * type.
     */
    private final DevCreationTemplateType type;

    /** Number of doors to create; null means one. */
    private Integer quantity;

    /** Names of the doors to create, by index. */
    private List<String> doorNames;

    /**
     * Not used by applyTo; callers read it through getDevMod.
     */
    private DevMod devMod;

    private String name;

    private String externalId;

    /**
     * Only its unid is used: applyTo loads the Account by that unid, so a reference without a unid
     * leaves the device's account unchanged.
     */
    private EvtAccountRef account;

    private String timeZone;

    private Boolean ignoreDaylightSavings;

    /** Milliseconds. */
    private Integer doorStrikeTime;

    /** Milliseconds. */
    private Integer doorExtendedStrikeTime;

    /**
     * The unid of a key reference as a bare number; nothing in this class loads or checks it.
     */
    private Integer encryptionKeyRefUnid;

    public DevCreationTemplateParams(DevCreationTemplateType type) {
        this.type = type;
    }

    /**
     * Copies the values that are set (name, externalId, account, timeZone, ignoreDaylightSavings)
     * onto dev. The account is loaded through session.
     */
    public void applyTo(Dev dev, Session session) {
        // Each step tests for null, so an unset field leaves the device's current value in place.
        if (name != null) {
            dev.setName(name);
        }
        if (externalId != null) {
            dev.setExternalId(externalId);
        }
        if (account != null && account.getUnid() != null) {
            // Hibernate's session.load may return a proxy without querying, so a missing Account
            // row may only show up as an error when the account is first used.
            dev.setAccount(session.load(Account.class, account.getUnid()));
        }
        if (timeZone != null) {
            dev.setTimeZone(timeZone);
        }
        // A Boolean object: null means leave the device alone, while an explicit false is copied
        // and sets the flag to false.
        if (ignoreDaylightSavings != null) {
            dev.setIgnoreDaylightSavings(ignoreDaylightSavings);
        }
    }

    public DevCreationTemplateType getType() {
        return type;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public List<String> getDoorNames() {
        return doorNames;
    }

    public void setDoorNames(List<String> doorNames) {
        this.doorNames = doorNames;
    }

    public DevMod getDevMod() {
        return devMod;
    }

    public void setDevMod(DevMod devMod) {
        this.devMod = devMod;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public EvtAccountRef getAccount() {
        return account;
    }

    public void setAccount(EvtAccountRef account) {
        this.account = account;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Boolean getIgnoreDaylightSavings() {
        return ignoreDaylightSavings;
    }

    public void setIgnoreDaylightSavings(Boolean ignoreDaylightSavings) {
        this.ignoreDaylightSavings = ignoreDaylightSavings;
    }

    public Integer getDoorStrikeTime() {
        return doorStrikeTime;
    }

    public void setDoorStrikeTime(Integer doorStrikeTime) {
        this.doorStrikeTime = doorStrikeTime;
    }

    public Integer getDoorExtendedStrikeTime() {
        return doorExtendedStrikeTime;
    }

    public void setDoorExtendedStrikeTime(Integer doorExtendedStrikeTime) {
        this.doorExtendedStrikeTime = doorExtendedStrikeTime;
    }

    public Integer getEncryptionKeyRefUnid() {
        return encryptionKeyRefUnid;
    }

    public void setEncryptionKeyRefUnid(Integer encryptionKeyRefUnid) {
        this.encryptionKeyRefUnid = encryptionKeyRefUnid;
    }
}
