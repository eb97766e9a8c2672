/*
 * Builds one list row per job, coloured and labelled by the job's report flags. A job with an
 * active report gets a red tint and the update-request label; a job whose report was sent gets a
 * green tint and the submitted label; any other job is grey. For flagged jobs the description line
 * shows the last day of service when a date exists. Every call inflates a fresh row.
 */
package com.priverix.pololink.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priverix.pololink.R;
import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.utils.PoloUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class AllJobsListViewAdapter extends ArrayAdapter<JobDetails> {
    private LayoutInflater inflater;
    private int resource;
    private Context context;
	/**
	 * Formats as two-digit day, full month name and four-digit year.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat formater = new SimpleDateFormat("dd MMMMM yyyy");
    
    public AllJobsListViewAdapter(Context context, int resource, List<JobDetails> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	JobDetails jobDetails = getItem(position);
        RelativeLayout view;
        // Inflated without a parent, so each row is built anew from the resource.
        view = (RelativeLayout) inflater.inflate(resource, null);
        ViewHolder holder = new ViewHolder();
        holder.jobName = (TextView) view.findViewById(R.id.jobName);
        holder.status = (TextView) view.findViewById(R.id.status);
        holder.jobDescription = (TextView) view.findViewById(R.id.jobShortDescription);
        // The active-report flag is tested first, so a job with both flags shows as update
        // requested.
        if(jobDetails.getActiveReport()){
        	view.setBackgroundColor(Color.parseColor("#ed8c8c"));
        	holder.status.setText(" | " + context.getString(R.string.updateRequestText));
        }else if(jobDetails.getActiveReportSent()){
        	view.setBackgroundColor(Color.parseColor("#9eed8c"));
        	holder.status.setText(" | " + context.getString(R.string.updateSubmitedText));
        }else{
        	view.setBackgroundColor(Color.parseColor("#c8c8c8"));
        }
        String jobNumber = jobDetails.getId()+": ";
        // The id prefix is kept whole; only the name goes through shortenTitle.
        holder.jobName.setText(jobNumber + PoloUtils.shortenTitle(jobDetails.getJobName()));
        // Rows with neither flag keep the layout's default description text.
        if(jobDetails.getActiveReport() || jobDetails.getActiveReportSent()){
        	// Hidden first and shown again only when there is a date to put in it.
        	holder.jobDescription.setVisibility(android.view.View.GONE);
            if(jobDetails.getJobLastDate()!=null){
            	holder.jobDescription.setVisibility(android.view.View.VISIBLE);
            	StringBuilder sb = new StringBuilder(context.getString(R.string.lastDayForServiceText) + "");
            	sb.append(jobDetails.getJobLastDate()!=null?formater.format(jobDetails.getJobLastDate()):"");
            	holder.jobDescription.setText(sb.toString());
            }else{
            	// Without a date the separator serves no purpose, so " | text" becomes "  text"
            	// with its spaces kept.
            	holder.status.setText(holder.status.getText().toString().replace("|", ""));
            }
        }
        return view;
    }    
    
    /**
     * Only jobName, jobDescription and status are filled in getView.
     */
    static class ViewHolder {
    	TextView jobName;
        TextView jobDescription;
        ImageView iv;
        TextView status;
    }
}
