/*
 * A JPA entity, one row of the softwareUpdate table, records an update image. It holds the device
 * type, platform and model the image is for, its version text, its file name, its size in bytes
 * and the folder it sits in. Apart from getDefaultPath, which derives a folder from the platform,
 * the members are plain accessors that the persistence provider reads and writes.
 */
package z9.om.softwareupdate;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

/** A software image for devices of one type, platform and model. */
@Entity
@Table(name = "softwareUpdate")
public class SoftwareUpdate {

    /**
     * Left null on a new object; with IDENTITY the database assigns the key when the row is
     * inserted, and the provider then sets it here.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    /**
     * Stored as the constant's name, so reordering DevType leaves rows readable but renaming a
     * constant no longer matches old rows.
     */
    @Enumerated(EnumType.STRING)
    private DevType devType;

    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;

    @Enumerated(EnumType.STRING)
    private DevMod devMod;

    private String versionNumber;

    private String filename;

    /** Size of the file in bytes. */
    private Long fileSize;

    /** Folder of the file below the software update folder; when blank, getDefaultPath applies. */
    private String path;

    /** The folder used when path is blank: the platform name, e.g. "Z9_LOCK". */
    public static String getDefaultPath(SoftwareUpdate softwareUpdate) {
        // String.valueOf turns a null platform into the text "null" rather than throwing, so an
        // update with no platform gets a folder of that name.
        return String.valueOf(softwareUpdate.getDevPlatform());
    }

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public DevType getDevType() {
        return devType;
    }

    public void setDevType(DevType devType) {
        this.devType = devType;
    }

    public DevPlatform getDevPlatform() {
        return devPlatform;
    }

    public void setDevPlatform(DevPlatform devPlatform) {
        this.devPlatform = devPlatform;
    }

    public DevMod getDevMod() {
        return devMod;
    }

    public void setDevMod(DevMod devMod) {
        this.devMod = devMod;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
