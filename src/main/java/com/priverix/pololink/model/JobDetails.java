/*
 * Serializable holder for one job's fields. It is filled either field by field through the
 * no-argument constructor and setters, or in one call through the full constructor. Its
 * JobInstructions view is only an alias: getJobName reads jobMatter and getJobInstructions reads
 * jobInstruction, so changing those two fields changes what interface callers see. The job's
 * reports live in a mutable list that the object holds from construction and hands out by
 * reference. Three Boolean flags carry defaults (no active report, not yet sent, job open) that
 * only their setters replace, or the constructor in the case of activeReport.
 */
package com.priverix.pololink.model;

import com.priverix.pololink.interfaces.JobInstructions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobDetails implements Serializable, JobInstructions {

	/**
	 * Java serialization checks this value when reading a stored instance back; a different value
	 * there makes the read fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private Long id;
	private String jobMatter;
	private String jobType;
	private String jobState;
	private String jobClient;
	private Date jobRecieved;
	private Date jobUpdated;
	private String jobServed;
	private String jobStatus;
	private String jobInstruction;
	private String jobNotes;
	private Date jobLastDate;
	private Date jobReminderDate;
	private String jobSendCCEmails;
    /**
     * Starts as an empty list so reports can be added to a job built by either constructor; only
     * setReports can replace it, including with null.
     */
    private List<Report> reports = new ArrayList<Report>();
	/**
	 * These flags are boxed Booleans, so a null passed to a setter, or to the constructor for
	 * activeReport, comes back from the getter as null instead of a default.
	 */
	private Boolean activeReport = false;
    private Boolean activeReportSent = false;
    private Boolean openJob = true;

	private String agentInstructions;
		
	public JobDetails() {}
	

	
	/**
	 * Sets every field except reports, activeReportSent and openJob, which keep their defaults of
	 * an empty list, false and true.
	 */
	public JobDetails(Long id, String jobMatter, String jobType,
			String jobState, String jobClient, Date jobRecieved,
			Date jobUpdated, String jobServed, String jobStatus,
			String jobInstruction, String jobNotes, Date jobLastDate,
			Date jobReminderDate, String jobSendCCEmails, Boolean activeReport, String agentInstructions) {
		this.id = id;
		this.jobMatter = jobMatter;
		this.jobType = jobType;
		this.jobState = jobState;
		this.jobClient = jobClient;
		this.jobRecieved = jobRecieved;
		this.jobUpdated = jobUpdated;
		this.jobServed = jobServed;
		this.jobStatus = jobStatus;
		this.jobInstruction = jobInstruction;
		this.jobNotes = jobNotes;
		this.jobLastDate = jobLastDate;
		this.jobReminderDate = jobReminderDate;
		this.jobSendCCEmails = jobSendCCEmails;
		this.activeReport = activeReport;
		this.agentInstructions = agentInstructions;
	}


	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getJobMatter() {
		return jobMatter;
	}
	
	public void setJobMatter(String jobMatter) {
		this.jobMatter = jobMatter;
	}
	
	public String getJobType() {
		return jobType;
	}
	
	public void setJobType(String jobType) {
		this.jobType = jobType;
	}
	
	public String getJobState() {
		return jobState;
	}
	
	public void setJobState(String jobState) {
		this.jobState = jobState;
	}
	
	public String getJobClient() {
		return jobClient;
	}
	
	public void setJobClient(String jobClient) {
		this.jobClient = jobClient;
	}
	
	public Date getJobRecieved() {
		return jobRecieved;
	}
	
	public void setJobRecieved(Date jobRecieved) {
		this.jobRecieved = jobRecieved;
	}
	
	public Date getJobUpdated() {
		return jobUpdated;
	}
	
	public void setJobUpdated(Date jobUpdated) {
		this.jobUpdated = jobUpdated;
	}
	
	public String getJobServed() {
		return jobServed;
	}
	
	public void setJobServed(String jobServed) {
		this.jobServed = jobServed;
	}
	
	public String getJobStatus() {
		return jobStatus;
	}
	
	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}
	
	public String getJobInstruction() {
		return jobInstruction;
	}
	
	public void setJobInstruction(String jobInstruction) {
		this.jobInstruction = jobInstruction;
	}
	
	public String getJobNotes() {
		return jobNotes;
	}
	
	public void setJobNotes(String jobNotes) {
		this.jobNotes = jobNotes;
	}
	
	public Date getJobLastDate() {
		return jobLastDate;
	}
	
	public void setJobLastDate(Date jobLastDate) {
		this.jobLastDate = jobLastDate;
	}
	
	public Date getJobReminderDate() {
		return jobReminderDate;
	}
	
	public void setJobReminderDate(Date jobReminderDate) {
		this.jobReminderDate = jobReminderDate;
	}
	
	public String getJobSendCCEmails() {
		return jobSendCCEmails;
	}
	
	public void setJobSendCCEmails(String jobSendCCEmails) {
		this.jobSendCCEmails = jobSendCCEmails;
	}

	/**
	 * Returns the stored list itself, so adding or removing through it changes this job's reports.
	 */
	public List<Report> getReports() {
		return reports;
	}

	/**
	 * Keeps the given reference rather than copying it.
	 */
	public void setReports(List<Report> reports) {
		this.reports = reports;
	}

	/**
	 * Same value as getJobMatter; there is no separate name field.
	 */
	@Override
	public String getJobName() {		
		return jobMatter;
	}

	/**
	 * Returns jobInstruction, not agentInstructions, which is a separate field with its own
	 * setter.
	 */
	@Override
	public String getJobInstructions() {
		return jobInstruction;
	}



	public Boolean getActiveReport() {
		return activeReport;
	}



	public void setActiveReport(Boolean activeReport) {
		this.activeReport = activeReport;
	}



	public String getAgentInstructions() {
		return agentInstructions;
	}



	public void setAgentInstructions(String agentInstructions) {
		this.agentInstructions = agentInstructions;
	}

    public Boolean getActiveReportSent() {
        return activeReportSent;
    }

    public void setActiveReportSent(Boolean activeReportSent) {
        this.activeReportSent = activeReportSent;
    }

    public Boolean getOpenJob() {
        return openJob;
    }

    public void setOpenJob(Boolean openJob) {
        this.openJob = openJob;
    }
}
