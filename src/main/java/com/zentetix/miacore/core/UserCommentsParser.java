/*
 * Turns JSON arrays of comment wrappers into UserCommentWrapper arrays with one Gson instance,
 * reading from either an open stream or a file. Both entry points return an empty array instead of
 * null when input is missing or Gson yields null, and print a stack trace in the missing case.
 * Each closes the readers it opened.
 */
package com.zentetix.miacore.core;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UserCommentsParser {

	private Gson parser = null;
	
	public UserCommentsParser() {
		parser = new Gson();
	}
	
	public UserCommentWrapper[] getComments(InputStream is) {
		UserCommentWrapper[] ret = new UserCommentWrapper[0];
				
		// The exception is thrown and caught on the spot only to print a trace; the caller still
		// receives the empty array.
		if (is == null) {
			try {
				throw new IllegalArgumentException("input stream is null");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			InputStreamReader isr = new InputStreamReader(is);
			if (isr != null) {
				// Uses the platform default charset. Empty JSON input gives an empty array.
				ret = parser.fromJson(isr, UserCommentWrapper[].class);
				if (ret == null) {
					ret = new UserCommentWrapper[0];
				}
			}
			// The reader is closed first, then the caller's stream in the finally block, so the
			// stream passed in is closed even when closing the reader fails.
			try {					
				if (isr != null) { 
					isr.close();
				}
					
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
		
		return ret;
	}
		
	public UserCommentWrapper[] getComments(File file) {
		UserCommentWrapper[] ret = new UserCommentWrapper[0];
		
		// A missing file is handled like a null one: a printed trace and an empty array.
		if (file == null || !file.exists()) {
			try {
				throw new IllegalArgumentException("file is null");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			FileReader isr = null;				
			try {						
				isr = new FileReader(file);
				
			} catch (FileNotFoundException e) {}
			
			// A file that cannot be opened leaves the reader null, so parsing is skipped and the
			// empty array is returned.
			if (isr != null) {
				ret = parser.fromJson(isr, UserCommentWrapper[].class);
				if (ret == null) {
					ret = new UserCommentWrapper[0];
				}
			}
			try {					
				if (isr != null) { 
					isr.close();
				}
					
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Clears the Gson reference before the superclass finalizer runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (parser != null) {
			parser = null;
		}
		
		super.finalize();
	}
}
