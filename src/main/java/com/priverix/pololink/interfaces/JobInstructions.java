/*
 * Read-only view of a job as a display name and an instruction text.
 */
package com.priverix.pololink.interfaces;

public interface JobInstructions {
    public String getJobName();
    public String getJobInstructions();
}
