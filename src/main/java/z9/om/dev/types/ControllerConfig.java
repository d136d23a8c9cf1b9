/*
 * Embeddable controller settings, stored as prefixed columns of the shared dev table.
 */
package z9.om.dev.types;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.api.DevCreationTemplateType;

/** Controller settings. */
@Embeddable
public class ControllerConfig {

    /**
     * The prefix keeps this column apart from DevConfig's devCreationTemplateType, which every
     * device, controllers included, maps into the same table; without it the two fields would map
     * to one column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "controllerConfig_devCreationTemplateType")
    private DevCreationTemplateType devCreationTemplateType;

    @Column(name = "controllerConfig_language")
    private String language;

    /**
     * Boxed, so null is possible and is separate from false.
     */
    @Column(name = "controllerConfig_devInitiatesConnection")
    private Boolean devInitiatesConnection;

    public DevCreationTemplateType getDevCreationTemplateType() {
        return devCreationTemplateType;
    }

    public void setDevCreationTemplateType(DevCreationTemplateType devCreationTemplateType) {
        this.devCreationTemplateType = devCreationTemplateType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Boolean getDevInitiatesConnection() {
        return devInitiatesConnection;
    }

    public void setDevInitiatesConnection(Boolean devInitiatesConnection) {
        this.devInitiatesConnection = devInitiatesConnection;
    }
}
