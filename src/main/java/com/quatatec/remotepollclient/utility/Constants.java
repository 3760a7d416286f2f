package com.quatatec.remotepollclient.utility;

/**
 * 
 * Constants file which holds any variables that will be used throughout the app.
 * 
 *
 */
public class Constants {
	
	/**
	 * Being the only constructor and private, it also keeps other classes from subclassing
	 * Constants. Every field here is a compile-time String constant, so Java copies its value into
	 * each class that reads it; after changing one, recompile those classes too, or they keep the
	 * old value.
	 */
	private Constants() {
		//Intentionally left blank to prevent instantiation; this is a util class
	}
	
	/*
	 * Version of the echo poll API.
	 */
	public static final String ECHO_POLL_API_VERSION = "02";	
	
	/**
	 * The URL to join a remote poll session.  The %s is to be populated by the session ID.
	 */
	public static final String ECHO_POLL_JOIN_SESSION_URL = "student-polling/class/%s/remotePoll";
	
	/**
	 * The URL to send a disconnect call.
	 */
	public static final String ECHO_POLL_DISCONNECT_URL = "student-polling/class/remotePoll";
	
	/**
	 * The URL used to determine the product type.  The %s is to be populated by the session ID.
	 */
	public static final String PRODUCT_TYPE_URL = "/student-polling/class/%s/remotePoll";
	
	/**
	 * The web socket URL for the session.  The %s is to be populated by the session ID.
	 */
	public static final String ECHO_WEB_SOCKET_URL = "polling-server/remotePollParticipant/%s/learner/v01";
	
	/**
	 * The product type that is populated in the parameter of the login post and ensures the server knows what
	 * type of response to give back.
	 */
	public static final String ECHO_POLL_TYPE = "VESPA";
	
	/**
	 * The POINT Solution type denotes that the app is connecting to a POINT Solution receiver.
	 */
	public static final String POINT_SOLUTION_TYPE = "TURNINGPOINT";
	
	/**
	 * The URL to submit a user's answer to the service.
	 */
	public static final String SUBMIT_ANSWER = "student-polling/class/session/remotePoll/slide/response";
	
	
	/**
	 * The URL to get the state of the session when recovering it.
	 */
	public static final String ECHO_RECOVERY_STATE = "student-polling/class/remotePoll/state";
	
	/**
	 * The URL to get the user's response when recovering the session.
	 */
	public static final String ECHO_RECOVERY_QUESTION = "student-polling/class/remotePoll/response";

}
