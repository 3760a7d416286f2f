package com.quatatec.remotepollclient.interfaces;

/**
 *
 * Class Name: RemotePollConstants
 * Function:
 * This class define the constants used in this application.
 */
public interface RemotePollConstants {
    
    /**
     * Temporary directory
     */
    static final String TEMP_DIRECTORY = System.getProperty("java.io.tmpdir");

    // Question types
    static final String TRUE_FALSE_QUESTION_TYPE = "True / False";
    /**
     * Each value is the exact display text of a question type, including its spaces and capitals.
     */
    static final String SINGLE_RESPONSE_MULTIPLE_CHOICE_QUESTION_TYPE = "Single Response Multiple Choice";
    static final String MULTIPLE_RESPONSE_MULTIPLE_CHOICE_QUESTION_TYPE = "Multiple Response Multiple Choice";
    static final String NUMERIC_QUESTION_TYPE = "Numeric";

    /**
     * Free-text question types, grouped apart from the choice and numeric types above.
     */
    static final String SHORT_ANSWER_QUESTION_TYPE = "Short Answer";
    static final String ESSAY_QUESTION_TYPE = "Essay";
}
