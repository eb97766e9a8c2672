/*
 * Builds one list row per report: an icon for its send state and origin, and a "Report - " label
 * with its date. The user id from PreferenceManager is read once when the adapter is built and
 * compared with each report's agent id to mark the user's own reports.
 */
package com.priverix.pololink.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priverix.pololink.R;
import com.priverix.pololink.model.Report;
import com.priverix.pololink.utils.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter for displaying list of all reports for this job
 */
@SuppressLint("SimpleDateFormat")
public class ListReportViewAdapter extends ArrayAdapter<Report> {
    private LayoutInflater inflater;
    private int resource;
    private Context context;
    private Long agentId = null;

    public ListReportViewAdapter(Context context, int resource, List<Report> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Read once here; UpdateReports builds a new adapter on each refresh, so the value is
        // re-read each time.
        agentId = Long.valueOf(PreferenceManager.getInstance(context).getUserId());
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Report report = getItem(position);
        RelativeLayout view;

        view = (RelativeLayout) inflater.inflate(resource, null);
        ViewHolder holder = new ViewHolder();
        holder.iv = (ImageView) view.findViewById(R.id.imageView1);
        holder.reportName = (TextView) view.findViewById(R.id.reportName);
        view.setTag(holder);
        
         //If report has been sent
        if (report.isSended()) {
        	holder.iv.setImageResource(android.R.drawable.checkbox_on_background);
        }
        else if(!report.isSended()&&!report.isFromServer()){
        	if (report.isUploading() && !report.isErrorDuringSending()) {
        		holder.iv.setImageResource(R.drawable.uploading);
        	}
        	else{
        		holder.iv.setImageResource(R.drawable.error_sending);
        	}
        }//If report is from server or is from current user
        else
        {
	        // Here the report is unsent and from the server; the uploading flag is checked first.
	        if (report.isUploading()) {
	        	holder.iv.setImageResource(R.drawable.from_server);
	        }
	        else if(report.getAgentID()!=null&&agentId!=null&&report.getAgentID().equals(agentId)){
	        	holder.iv.setImageResource(R.drawable.from_user);
	        }
        }
        // A report dated on the fifth of a month shows as "Report - 05 " followed by the full
        // month name and the year.
        String content = "Report - " + new SimpleDateFormat("dd MMMMM yyyy").format(report.getDate());
        holder.reportName.setText(content);
        return view;
    }    
    
    /**
     * Attached to each row as its tag; only iv and reportName are filled here.
     */
    static class ViewHolder {
    	ImageView iv;
        TextView reportName;
        int position;
        ProgressBar progress;
    }
}
