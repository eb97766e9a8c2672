/*
 * Holds one in-memory Storage object for the whole app and persists it with Java serialization to
 * a private file. init must run before getStorage or the merge methods, since those read storage
 * without a null check. init loads the file once, and later calls leave the loaded object alone.
 * The merge methods change only the in-memory jobs and reports, so save has to be called
 * afterwards for the changes to survive a restart. init and save are synchronized on the single
 * instance, while the getters, the setter and the merge methods are not.
 */
package com.priverix.pololink.utils;

import android.content.Context;
import android.util.Log;

import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.model.Report;
import com.priverix.pololink.model.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Repository {
	private static final String STORAGE_FILE = "storageFile";
	
	private Storage storage;
	private static Repository instance = new Repository();

	private Repository() {
	}

	/**
	 * Loads only while storage is null. If the file is missing, a fresh Storage is used. If
	 * reading throws, the trace is printed and a fresh Storage is used too.
	 */
	public synchronized void init(Context context) {
		// The private constructor leaves only the eager singleton, so this is the same field as
		// this.storage.
		if (Repository.instance.storage == null) {
			File file = new File(context.getApplicationContext().getFilesDir(), STORAGE_FILE);
			if (file.exists()) {
				try (FileInputStream fis = context.openFileInput(STORAGE_FILE)) {

					ObjectInputStream is = new ObjectInputStream(fis);

					// If the file holds anything other than a Storage, the resulting
					// ClassCastException is caught below like any read failure.
					Repository.instance
							.setStorage((Storage) is.readObject());
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					Repository.instance.setStorage(new Storage());
				}

			} else {
				Repository.instance.setStorage(new Storage());
			}

		}
	}
	
	/**
	 * Only the file is removed; the Storage already loaded stays in memory until setStorage
	 * replaces it.
	 */
	public static void deleteStorage(Context applicationContext) {
		File file = new File(applicationContext.getApplicationContext().getFilesDir(), STORAGE_FILE);
		if (file.exists()) {
			if (applicationContext.deleteFile(STORAGE_FILE)) {
				Log.d("delete_storage", "deleted ! file: " + file.getAbsolutePath());
			} else {
				Log.d("delete_storage", "not deleted ! file: " + file.getAbsolutePath());
			}
		}
	}

	public static Repository getInstance() {
		return instance;
	}

	public Storage getStorage() {
		return storage;
	}

	public void setStorage(Storage storage) {
		this.storage = storage;
	}

	public synchronized void save(Context context) {
		// openFileOutput without append replaces the file's previous contents with the whole
		// current Storage. On failure the message is logged and the old in-memory state is kept.
		try (FileOutputStream fos = context.openFileOutput(STORAGE_FILE, Context.MODE_MULTI_PROCESS)) {
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(Repository.instance.storage);
			os.close();
		} catch (FileNotFoundException e) {
			Log.e(e.getLocalizedMessage(), e.getMessage());
		} catch (StreamCorruptedException e) {
			Log.e(e.getLocalizedMessage(), e.getMessage());
		} catch (IOException e) {
			Log.e(e.getLocalizedMessage(), e.getMessage());
		}

	}

	/**
	 * Merges the server's job list into storage by id. For example, stored ids {1,2} and
	 * downloaded ids {2,3} update job 2 in place, append job 3 and drop job 1, leaving {2,3}. An
	 * empty download list removes every stored job.
	 */
	public void checkDownloadedJobs(List<JobDetails> downloadedJobs, Context context) {
		Set<Long> activeJobs = new HashSet<Long>();
		
		for (JobDetails jobDetailsDownloaded : downloadedJobs) {
			boolean exist = false;
			
			// Each stored job with a matching id gets the server fields copied over, so its local
			// reports and other fields are kept.
			for (JobDetails jobDetailsInRepository : storage.getJobs()) {
				if (jobDetailsDownloaded.getId().equals(
						jobDetailsInRepository.getId())) {
					jobDetailsInRepository.setJobInstruction(jobDetailsDownloaded
							.getJobInstruction());
					jobDetailsInRepository.setJobLastDate(jobDetailsDownloaded
							.getJobLastDate());
					jobDetailsInRepository.setJobMatter(jobDetailsDownloaded
							.getJobMatter());
					jobDetailsInRepository.setJobReminderDate(jobDetailsDownloaded
							.getJobReminderDate());
					jobDetailsInRepository.setActiveReport(jobDetailsDownloaded
							.getActiveReport());
					jobDetailsInRepository.setAgentInstructions(jobDetailsDownloaded
							.getAgentInstructions());
					
					activeJobs.add(jobDetailsDownloaded.getId());
					
					exist = true;
				}
			}
			
			if(!exist) {
				storage.getJobs().add(jobDetailsDownloaded);
				activeJobs.add(jobDetailsDownloaded.getId());
			}
		}
		
		// drop stored jobs that were not in the downloaded list
		Iterator<JobDetails> it = storage.getJobs().iterator();
		// Removal goes through the iterator, because removing from the list directly while looping
		// would throw ConcurrentModificationException.
		while (it.hasNext()) {
			JobDetails currentJobDetails = it.next();
			boolean stillActive = false;
			
			Iterator<Long> activeIds = activeJobs.iterator();
			while (activeIds.hasNext()) {
				Long activeId = activeIds.next();
				
				if (activeId.equals(currentJobDetails.getId())) {
					stillActive = true;
					break;
				}
			}
			
			if(!stillActive) {
				it.remove();
			}
		}
	}
	
	/**
	 * Adds each downloaded report unless a stored report came from the server with the same
	 * non-null remote id. A stored report with remote id 7 that is not from the server does not
	 * block a downloaded report with id 7.
	 */
	public void checkDownloadedReports(JobDetails job, List<Report> newReports) {
		for (Report reportDownload : newReports) {
			boolean exist = false;
			
			for (Report reportDevice : job.getReports()) {
				if(reportDevice.getRemoteReportId() != null 
						&& reportDevice.getRemoteReportId().equals(reportDownload.getRemoteReportId())
						&& reportDevice.isFromServer()) {
					exist = true;
				}
			}
			
			if(!exist) {
				job.getReports().add(reportDownload);
			}
		}
	}
	
	/**
	 * Fills in the details of every stored report whose non-null remote id equals the downloaded
	 * one and marks it fully downloaded. If no report matches, nothing changes.
	 */
	public void checkDownloadedReportDetails(JobDetails job, Report reportDownloded) {
		for (Report report : job.getReports()) {
			if(report.getRemoteReportId() != null 
					&& report.getRemoteReportId().equals(reportDownloded.getRemoteReportId())) {
				report.setAgentID(reportDownloded.getAgentID());
				report.setReportComment(reportDownloded.getReportComment());
				report.setAgentInstructions(reportDownloded.getAgentInstructions());
				report.setDate(reportDownloded.getDate());
				report.setFullDownload(true);
				report.setFiles(reportDownloded.getFiles());
			}
		}
	}
}
