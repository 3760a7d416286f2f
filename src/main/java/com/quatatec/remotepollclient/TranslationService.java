/*
 * Looks up message texts for the locale bound to the current thread, with an overload that fills
 * placeholders from string arguments.
 */
package com.quatatec.remotepollclient;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class TranslationService {
	
	@Autowired
	private MessageSource translationSource;
	
	public String getTranslation(String id) {
		Locale currentLocale = LocaleContextHolder.getLocale();
		// With no default message given, Spring's getMessage throws NoSuchMessageException for an
		// unknown id.
		return translationSource.getMessage(id, null, currentLocale);
	}
	
	public String getTranslation(String id, String... args) {
		Locale currentLocale = LocaleContextHolder.getLocale();
		// The args fill {0}, {1} and so on in the message, in order.
		return translationSource.getMessage(id, args, currentLocale);
	}

}
