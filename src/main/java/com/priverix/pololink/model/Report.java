/*
 * Serializable record of one report on a job. It holds a comment, a list of files as strings, a
 * date, local and remote ids, and flags that track upload state. Reports made on the device come
 * from the UUID constructor and start with no remote id. The two server constructors set
 * fromServer and the remote and agent ids, either with or without content. Any instance also works
 * as a Comparator that orders reports by date, and toString renders the date for display. Every
 * flag starts false and notificationId starts at 0 until a setter changes it.
 */
package com.priverix.pololink.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Report implements Serializable, Comparator<Report> {

    private static final long serialVersionUID = 1L;
    /**
     * Report comment
     */
    private String reportComment;
    /**
     * Report fileList
     */
    private List<String> files = new ArrayList<String>();
    /**
     * Report date
     */
    private Date date;
    /**
     * Variable to declare if report sended to server
     */
    private boolean sended = false;
    /**
     * Local report id
     */
    private UUID localeReportId;
    /**
     * Remote report id
     */
    private Long remoteReportId;
    /**
     * Report agent instructions
     */
    private String agentInstructions = "";
    /**
     * Variable to declare if this item is being uploaded
     */
    private boolean uploading = false;
    /**
     * Agent id
     */
    private Long agentID;

    /**
     * Set only by the server constructors or setFromServer; the UUID constructor leaves it false.
     */
    private boolean fromServer = false;

    private boolean fullDownload = false;

    private boolean errorDuringSending = false;

    private int notificationId;

    private String pdfReportPath;

    public Report() {
    }

    /**
     * For reports made on the device: leaves remoteReportId and agentID null and fromServer false;
     * the given files list replaces the default empty one as the same reference, null included.
     */
    public Report(String reportComment, List<String> files, Date date, UUID localeReportId, String agentInstructions) {
        this.reportComment = reportComment;
        this.files = files;
        this.date = date;
        this.localeReportId = localeReportId;
        this.agentInstructions = agentInstructions;
    }

    /**
     * Summary form for server reports: reportComment stays null, files stays an empty list and
     * agentInstructions stays an empty string.
     */
    public Report(Date date, Long remoteReportId, Long agentID, boolean fromServer) {
        this.date = date;
        this.remoteReportId = remoteReportId;
        this.agentID = agentID;
        this.fromServer = fromServer;
    }

    /**
     * Full server form; unlike the UUID constructor it leaves localeReportId null.
     */
    public Report(Date date, Long remoteReportId, String reportComment, List<String> files, String agentInstructions, Long agentID, boolean fromServer) {
        this.date = date;
        this.remoteReportId = remoteReportId;
        this.agentID = agentID;
        this.fromServer = fromServer;
        this.reportComment = reportComment;
        this.files = files;
        this.agentInstructions = agentInstructions;
    }

    public String getReportComment() {
        return reportComment;
    }

    public void setReportComment(String reportComment) {
        this.reportComment = reportComment;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public boolean isSended() {
        return sended;
    }

    public void setSended(boolean sended) {
        this.sended = sended;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public String toString() {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe; the text is "Report - " followed by the date as yyyy-MM-dd HH:mm:ss in the
        // default time zone, so date must be set before calling.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "Report - " + dateFormat.format(date);
    }

    public UUID getLocaleReportId() {
        return localeReportId;
    }

    public void setLocaleReportId(UUID localeReportId) {
        this.localeReportId = localeReportId;
    }

    public Long getRemoteReportId() {
        return remoteReportId;
    }

    public void setRemoteReportId(Long remoteReportId) {
        this.remoteReportId = remoteReportId;
    }

    public String getAgentInstructions() {
        return agentInstructions;
    }

    public void setAgentInstructions(String agentInstructions) {
        this.agentInstructions = agentInstructions;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public Long getAgentID() {
        return agentID;
    }

    public void setAgentID(Long agentID) {
        this.agentID = agentID;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }

    @Override
    public int compare(Report object1, Report object2) {
        // Orders by date ascending: an earlier object1 gives a negative result and a later one a
        // positive result.
        if (object1.getDate() != null && object2.getDate() != null) {
            return object1.getDate().compareTo(object2.getDate());
        }
        // When either date is null the pair counts as equal, so a report without a date is never
        // placed ahead of or behind another by this comparison.
        return 0;
    }

    public boolean isFullDownload() {
        return fullDownload;
    }

    public void setFullDownload(boolean fullDownload) {
        this.fullDownload = fullDownload;
    }

    public boolean isErrorDuringSending() {
        return errorDuringSending;
    }

    public void setErrorDuringSending(boolean errorDuringSending) {
        this.errorDuringSending = errorDuringSending;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getPdfReportPath() {
        return pdfReportPath;
    }
    public void setPdfReportPath(String pdfReportPath) {
        this.pdfReportPath = pdfReportPath;
    }
}
