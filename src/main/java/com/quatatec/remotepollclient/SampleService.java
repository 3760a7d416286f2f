/*
 * Example service that logs a note and returns the translated text for the polling.started key
 * through TranslationService.
 */
package com.quatatec.remotepollclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SampleService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SampleService.class);

	@Autowired
	private TranslationService translationService;

	public String getSampleMessage() {
		LOGGER.info("Business logic should go in this service and not in controller");
		return translationService.getTranslation("polling.started");
	}
}
