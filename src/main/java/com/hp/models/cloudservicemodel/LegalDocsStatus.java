package com.hp.models.cloudservicemodel;

/**
 * The user's answer to one legal document version. Gson keeps a list of these in preferences,
 * and PostLegalDocsRequest sends status.toString() (the enum name) to the cloud.
 */
public class LegalDocsStatus {

    public enum Status {
        AGREE,
        DISAGREE
    }

    public String id;
    public int version;
    public Status status;

    public LegalDocsStatus(String id, int version, boolean accepted) {
        this.id = id;
        this.version = version;
        this.status = accepted ? Status.AGREE : Status.DISAGREE;
    }

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public Status getStatus() {
        return status;
    }
}
