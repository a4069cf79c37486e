package com.belrelix.trackmania.controller;

/**
 * Exception that occurs when a problem is encountered within the 
 * JXr-MF Communication with the Controller
 */
public class NadeoCommException extends Exception {

	/**
                 * The error identifier
	 */
	protected int code = -1;
	
	/**
	 * The cause
	 */
	protected Throwable cause = null;

        /**
         * Default Constructor
         * @param code          The error identifier
         * @param message       The error message
         * @param cause         The Original cause exception
         */
	public NadeoCommException(int code, String message,Throwable cause) {
		super(message, cause);
                this.code = code;
                this.cause = cause;
	}
    
        /**
         * Extract the message
         * @return  The message with the cause
         */
        @Override
	public String getMessage() {
		// Appends the cause's message and the top frame of both traces. Every constructor call in
		// this package passes a non-null cause, which this method reads without a null check.
		String msg = "Error Code " + code + " " + super.getMessage()+" caused by: "+cause.getMessage();
		StackTraceElement[] stack = this.getStackTrace();
		StackTraceElement[] stack2 = this.cause.getStackTrace();
		// Top frames are added only when both traces are non-empty, because the JVM may leave a
		// stack trace empty.
		if((stack.length > 0)&&(stack2.length > 0)){
			msg+=" ("+stack[0]+"/"+stack2[0]+")";
		}
		return msg;
	}
}
