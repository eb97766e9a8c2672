/*
 * Declares two parameterless setup hooks: one for variables, one for job-detail inputs.
 */
package com.priverix.pololink.interfaces;

public interface InitVariables {

	public void initVariables();	
	public void fillJobDetailsInputs();
	
}
