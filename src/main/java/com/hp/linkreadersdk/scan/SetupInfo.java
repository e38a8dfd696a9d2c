/*
 * Holds the outcome of one setup request as a row that ScanInfo points to: response text, request
 * time, error text, repository version and detector version.
 */
package com.hp.linkreadersdk.scan;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class SetupInfo extends Model {

    @Column(name = "http_request_response")
    String httpResponse;

    @Column(name = "request_time")
    long requestTime;

    @Column(name = "error")
    String error;

    @Column(name = "repository_version")
    int repositoryVersion;

    /**
     * The column is named talbemex_version, while the field and accessors say detector version;
     * SQL must use the column name.
     */
    @Column(name = "talbemex_version")
    String detectorVersion;

    public String getDetectorVersion() {
        return detectorVersion;
    }

    public void setDetectorVersion(String detectorVersion) {
        this.detectorVersion = detectorVersion;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public int getRepositoryVersion() {
        return repositoryVersion;
    }

    public void setRepositoryVersion(int repositoryVersion) {
        this.repositoryVersion = repositoryVersion;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
