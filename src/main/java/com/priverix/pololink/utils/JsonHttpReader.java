/*
 * Runs one HTTP call off the main thread and passes the parsed reply to a Flow on the main thread.
 * doInBackground picks the body in a fixed order: a set report is sent as multipart form data,
 * otherwise set post params are sent as a form, otherwise nothing is written. The caller code
 * given at construction comes back in continueNext, so one Flow can tell its calls apart. For
 * SUBMIT_REPORT, onPostExecute first records a failed upload before passing on the result. The
 * Flow is cast to Context for preferences, storage and notifications, so it has to be an Android
 * Context.
 */
package com.priverix.pololink.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.priverix.pololink.interfaces.Flow;
import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.model.Report;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Calls the agency's server on the URL it is given and hands the reply, parsed as a JSONArray, to
 * the caller's continueNext together with the caller code; null when the call or the parse
 * fails. Without a body it GETs; with post params, a params map or a report it POSTs.
 */
public class JsonHttpReader extends AsyncTask<String, Void, JSONArray> {

	/**
	 * Caller codes returned to Flow.continueNext; in this class only SUBMIT_REPORT changes what
	 * happens with the reply.
	 */
	public static final int ACTION_LOGIN = 1;
	public static final int FORGOT_USERNAME_OR_PASSWORD = 2;
	public static final int DOWNLOAD_SCHEDULE_JOBS = 3;
	public static final int SUBMIT_REPORT = 4;
	public static final int GET_ALL_CLOSED_JOBS = 5;
	public static final int UPDATE_DEVICE_REGISTER_ID = 6;
	public static final int SYNCHRONIZE = 7;
	public static final int CHANGE_PASSCODE = 8;
	public static final int GET_REPORT_FOR_A_JOB = 9;
	public static final int GET_REPORTS_FOR_JOB = 10;

	private Flow flow;
	private int caller;
	private String httpPostParams;
	private Report report;
	private JobDetails jobDetails;

	public JsonHttpReader(Flow flow, int caller) {
		this.flow = flow;
		this.caller = caller;
	}

	public JsonHttpReader(Flow flow, int caller, Map<String, String> params) {
		this(flow, caller);
		// Joins the entries as key=value pairs with '&' between them, each side URL-encoded in
		// UTF-8, so {user: "a b"} gives "user=a+b". The order follows the map's iteration. An
		// empty map gives an empty but non-null body, which is still posted.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		}
		this.httpPostParams = body.toString();
	}

	/**
	 * A form-encoded body, such as "username=a&password=b".
	 */
	public void setHttpPostParams(String httpPostParams) {
		this.httpPostParams = httpPostParams;
	}

	/**
	 * The report to upload (multipart: ids, comment, agent instructions and each photo file).
	 */
	public void setReportAndJobDetails(Report report, JobDetails jobDetails) {
		this.report = report;
		this.jobDetails = jobDetails;
	}

	@Override
	protected JSONArray doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			if (report != null) {
				// The random UUID makes it unlikely that the boundary appears inside a field or
				// the photo bytes.
				String boundary = "PoloLink" + UUID.randomUUID();
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				// Writing to the output stream after setDoOutput(true) turns the request into a
				// POST.
				writeReport(connection.getOutputStream(), boundary);
			} else if (httpPostParams != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(httpPostParams.getBytes("UTF-8"));
				out.close();
			}
			// A reply that is not a JSON array, or an error status that makes getInputStream
			// throw, ends in the catch and yields null.
			return new JSONArray(new String(readAll(connection.getInputStream()), "UTF-8"));
		} catch (Exception e) {
			Log.e("json_http_reader", urls[0] + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		// A null reply, or one not accepted as submitted, saves the report as not sent and shows
		// the failure notification before the Flow sees the result.
		if (caller == SUBMIT_REPORT && !isSubmitted(result)) {
			PoloUtils.saveReportAsNotSent(report, (Context) flow);
			PoloUtils.unsuccessNotification(report, (Context) flow, jobDetails);
		}
		flow.continueNext(result, caller);
	}

	private boolean isSubmitted(JSONArray result) {
		try {
			// An exception while checking the reply counts as not submitted, so the failure path
			// runs.
			return result != null && PoloUtils.checkIfReportIsSubmited(result, (Context) flow);
		} catch (Exception e) {
			return false;
		}
	}

	private void writeReport(OutputStream out, String boundary) throws Exception {
		writeField(out, boundary, "agentId", PreferenceManager.getInstance((Context) flow).getUserId());
		writeField(out, boundary, "jobId", String.valueOf(jobDetails.getId()));
		writeField(out, boundary, "localReportId", String.valueOf(report.getLocaleReportId()));
		writeField(out, boundary, "comment", report.getReportComment());
		writeField(out, boundary, "agentInstructions", report.getAgentInstructions());
		// Paths that are not existing regular files are skipped. Each remaining photo becomes one
		// "photos[]" part named after its file and is read fully into memory before it is written.
		for (String path : report.getFiles()) {
			File file = new File(path);
			if (file.isFile()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photos[]\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(readAll(new FileInputStream(file)));
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		// The boundary followed by "--" marks the end of the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
	}

	private static void writeField(OutputStream out, String boundary, String name, String value) throws Exception {
		// A null value is sent as an empty field, so all five fields are always present.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ (value == null ? "" : value) + "\r\n").getBytes("UTF-8"));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static String encode(String value) {
		try {
			// A null becomes an empty string before encoding; if encoding throws, the raw value is
			// used.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
